/*
 * Keeps its own pressed state from reaching its children, because the dispatchSetPressed override
 * is empty, so child views do not show a pressed look when this layout is pressed.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 修改ListView里面子Item的默认选择动画
 *
 */
public class MyLinearLayout extends LinearLayout {
	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 空实现，不把按下状态传递给子元素。
	 */
	@Override
	protected void dispatchSetPressed(boolean pressed) {
	}
}
