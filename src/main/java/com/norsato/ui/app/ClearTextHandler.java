/*
 * Clears the text of a ClearEditText on any message, whatever its what value, then notifies the
 * field's dealingListener when one is set.
 */
package com.norsato.ui.app;

import android.os.Handler;
import android.os.Message;

final class ClearTextHandler extends Handler {
	final ClearEditText editText;

	ClearTextHandler(final ClearEditText editText) {
		this.editText = editText;
	}

	@Override
	public final void handleMessage(Message msg) {
		editText.setText(null);
		if (editText.dealingListener != null) {
			editText.dealingListener.dealing();
		}
	}
}
