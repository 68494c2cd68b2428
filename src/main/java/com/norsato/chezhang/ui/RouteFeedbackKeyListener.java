/*
 * Key listener on the feedback input that acts only on key code 66 and leaves other keys to the
 * view.
 */
package com.norsato.chezhang.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class RouteFeedbackKeyListener implements View.OnKeyListener {
	final RouteFeedbackActivity activity;

	RouteFeedbackKeyListener(RouteFeedbackActivity paramRouteFeedbackActivity) {
		this.activity = paramRouteFeedbackActivity;
	}

	// Enter hides the soft keyboard and submits the feedback
	public final boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent) {
		boolean handled = paramInt == 66;
		if (handled) {
			InputMethodManager mgr = (InputMethodManager) paramView.getContext()
					.getSystemService("input_method");
			// The keyboard is hidden only when the input method manager reports itself active,
			// using the view's application window token.
			if (mgr.isActive())
				mgr.hideSoftInputFromWindow(
						paramView.getApplicationWindowToken(), 0);
			activity.commit();
		}
		// Returning true consumes the key event; any other key returns false and passes through to
		// the view's default handling.
		return handled;
	}
}
