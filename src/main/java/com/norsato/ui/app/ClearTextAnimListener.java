/*
 * Reacts to the start of an animation on a ClearEditText: the field is asked to take focus, and a
 * non-empty message is shown as a short toast through PageHelp. The repeat and end callbacks do
 * nothing.
 */
package com.norsato.ui.app;

import android.view.animation.Animation;
import android.widget.Toast;

import com.norsato.tern.util.Misc;

final class ClearTextAnimListener implements Animation.AnimationListener {
	final ClearEditText editText;
	private final boolean clearOnStart;
	private final String message;

	ClearTextAnimListener(final ClearEditText editText, final String message) {
		this.editText = editText;
		// The only constructor sets this to true, so the focus step always runs.
		this.clearOnStart = true;
		this.message = message;
	}

	public final void onAnimationStart(Animation animation) {
		if (clearOnStart) {
			editText.getFocus();
		}
		
		if (!Misc.isEmpty(message)) {
			PageHelp.showMsg(editText.activity, message, Toast.LENGTH_SHORT);
		}
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationEnd(Animation animation) {
	}
}
