/*
 * Grid view that reports its full content height, so it can sit inside a scrolling container
 * without scrolling itself.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {

  public MyGridView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public MyGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyGridView(Context context) {
    super(context);
  }

  /**
   * The size is shifted right by 2 because a MeasureSpec keeps its mode in the top two bits,
   * leaving 30 bits for the size.
   */
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measure to full height so all items show inside a scrolling parent
    int expandSpec = MeasureSpec.makeMeasureSpec(
        Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, expandSpec);
  }
}
