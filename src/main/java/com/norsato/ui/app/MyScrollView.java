/*
 * Scroll view that leaves a gesture to its children while the total horizontal travel exceeds the
 * vertical travel. Otherwise it intercepts as a normal scroll view.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
  private float lastX;
  private float lastY;
  private float totalDeltaX;
  private float totalDeltaY;

  public MyScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // The totals start over with each new gesture.
        totalDeltaX = totalDeltaY = 0;
        lastX = ev.getX();
        lastY = ev.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        float currentX = ev.getX();
        float currentY = ev.getY();
        // Absolute steps are summed, so moves of (+5, +2) then (-4, +3) give 9 horizontal against
        // 5 vertical, and the gesture is not intercepted.
        totalDeltaX += Math.abs(currentX - lastX);
        totalDeltaY += Math.abs(currentY - lastY);
        lastX = currentX;
        lastY = currentY;

        // Mostly horizontal drags are left to the children
        if (totalDeltaX > totalDeltaY)
          return false;
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_OUTSIDE:
      default:
        break;
    }
    // Down events and mostly vertical moves fall back to the usual scroll view decision.
    return super.onInterceptTouchEvent(ev);
  }
}
