/*
 * A ListView that passes every intercepted touch event to a GestureDetector and takes over the
 * gesture only when the listener's onScroll claims it. That happens for scrolls that move at least
 * as far vertically as horizontally, so mostly horizontal drags stay with the child views.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class MyListView extends ListView {

	private GestureDetector gestureDetector;

	public MyListView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(new HorizontalScrollGestureListener());
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every constructor creates the gesture detector, and onInterceptTouchEvent uses it.
		gestureDetector = new GestureDetector(new HorizontalScrollGestureListener());
		setFadingEdgeLength(0); // 去除边缘渐隐
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(new HorizontalScrollGestureListener());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The superclass still sees every event, but its answer is discarded and the detector's
		// result alone decides interception.
		super.onInterceptTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	final class HorizontalScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2,
									  float distanceX, float distanceY) {
			// Example: distanceX 10 and distanceY 4 give false, so the horizontal drag is not
			// intercepted; a tie such as 5 and 5 counts as vertical and returns true.
			return Math.abs(distanceY) >= Math.abs(distanceX);
		}
	}
}
