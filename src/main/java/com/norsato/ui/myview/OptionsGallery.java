/*
 * A Gallery whose onFling returns false without calling the superclass, so a fling starts no
 * further movement beyond where the drag ended.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 自定义Gallery。去掉了自动滑动功能。
 *
 */
public class OptionsGallery extends Gallery {

	public OptionsGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 覆写Gallery中的onFling方法，去掉自动滑动功能
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		return false;
	}
}
