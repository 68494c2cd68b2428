/*
 * Image button that is always focusable and does not take on its parent's pressed state.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ImageButton extends android.widget.ImageButton {

	public ImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.imageButtonStyle);
	}

	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setFocusable(true);
	}

	@Override
	protected boolean onSetAlpha(int alpha) {
		// Returning false makes the framework apply alpha instead of the button drawing it itself.
		return false;
	}

	public void setPressed(boolean pressed) {
		// A press request is ignored while the parent view is pressed, so pressing a containing
		// row leaves this button unhighlighted; release always passes through.
		if (pressed && getParent() instanceof View
				&& ((View) getParent()).isPressed())
			return;
		super.setPressed(pressed);
	}
}
