/*
 * Returns true, which consumes the action, only for a non-null key event carrying the Enter key
 * code. Editor actions that arrive without an event fall through to default handling.
 */
package com.norsato.chezhang.ui;

import android.view.KeyEvent;
import android.widget.TextView;

final class EnterKeyListener implements TextView.OnEditorActionListener {
	final MineEditUserinfoActivity activity;

	EnterKeyListener(
			MineEditUserinfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(
			TextView v, int actionId, KeyEvent event) {
		return null != event
				&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
	}
}
