/*
 * Popup that shows a ContextMenuView next to a given view, horizontally centered on it. It sits
 * above the view, or below it when the view's top is within 50dp of the top of the screen, and
 * each case uses its own background drawable.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.norsato.chezhang.R;
import com.norsato.ui.app.PageHelp;

public class WindowButton extends PopupWindow {
	private ContextMenuView m_Cv;
	private int m_Edge;

	public WindowButton(Context context) {
		super(new ContextMenuView(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		m_Cv = (ContextMenuView) getContentView();
		m_Cv.setWindowButton(this);
		m_Edge = PageHelp.dip2px(context.getResources().getDisplayMetrics(), 50);
		setOutsideTouchable(true);
		// The transparent background drawable lets touches outside the popup dismiss it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void show(View eventView) {
		int[] location = new int[2];
		eventView.getLocationOnScreen(location);
		// True when the anchor's top is within 50dp of the top of the screen, so the menu opens
		// below it.
		boolean isBottom = location[1] < m_Edge;
		m_Cv.setBackgroundResource(isBottom?R.drawable.bg_contxt_menu_down:R.drawable.bg_contxt_menu);
		// Passing 0 for both specs measures unconstrained, which gives the menu's natural size
		// before it is placed.
		m_Cv.measure(0, 0);
		int x = location[0] + (eventView.getWidth() - m_Cv.getMeasuredWidth()) / 2;
		int y = location[1] + (isBottom?eventView.getHeight():-m_Cv.getMeasuredHeight());
		// Gravity 0 places the popup at the absolute x and y.
		showAtLocation(eventView, 0, x, y);
	}

	public ContextMenuView getMenu() {
		return m_Cv;
	}
}
