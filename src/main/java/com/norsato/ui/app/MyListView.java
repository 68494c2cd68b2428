/*
 * List view that measures to the height of all its rows, for use inside a scrolling container.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MyListView extends ListView {

  public MyListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Shifting by 2 keeps the size within the 30 bits a MeasureSpec leaves beside its two mode bits.
   */
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measure to full height so all items show inside a scrolling parent
    int expandSpec = MeasureSpec.makeMeasureSpec(
        Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, expandSpec);
  }
}
