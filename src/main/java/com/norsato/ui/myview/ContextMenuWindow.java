/*
 * Shows a ContextMenuView in a focusable, wrap-content popup centred horizontally on an anchor
 * view. The constructor links the view back to this window and converts a 50dp edge threshold to
 * pixels. showAnchoredTo then chooses the background and which side of the anchor to use, measures
 * the view, and places it in screen coordinates.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.norsato.chezhang.R;
import com.norsato.ui.app.AppUtil;

public final class ContextMenuWindow extends PopupWindow {
	private ContextMenuView menuView;
	private int edgeThreshold;

	public ContextMenuWindow(Context context) {
		super(new ContextMenuView(context), ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		menuView = (ContextMenuView) getContentView();
		menuView.setMenu(this);
		edgeThreshold = AppUtil.dpToPx(context.getResources().getDisplayMetrics(),
				50);
		setOutsideTouchable(true);
		// A transparent background drawable, together with outside-touchable, lets a touch outside
		// the popup dismiss it.
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public final void showAnchoredTo(View anchorView) {
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);

		// An anchor whose top is within 50dp of the screen top leaves no room above it, so the
		// menu opens below the anchor with the downward background.
		boolean showUp = location[1] < edgeThreshold;

		menuView.setBackgroundResource(showUp ? R.drawable.bg_contxt_menu_down
				: R.drawable.bg_contxt_menu);
		// Measuring without constraints gives the menu's size before it is shown, which the
		// centring and the upward offset both need.
		menuView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);

		// Example: an anchor at x=100 and 200 wide, with a menu 120 wide, gives x = 100 + 40 =
		// 140.
		int x = location[0]
				+ (anchorView.getWidth() - menuView.getMeasuredWidth()) / 2;
		int y = location[1];
		if (showUp) {
			y += anchorView.getHeight();
		} else {
			y -= menuView.getMeasuredHeight();
		}

		showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
	}

	public final ContextMenuView getMenuView() {
		return menuView;
	}
}
