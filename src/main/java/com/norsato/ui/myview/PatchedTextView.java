package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that retries measuring, gravity changes and text setting with plain text when styled
 * text throws.
 */
public class PatchedTextView extends TextView {
	public PatchedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PatchedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (Exception e) {
			// dump to text in case of error while measuring
			super.setText(getText().toString());
			// The retry is unguarded, so a second failure propagates.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setGravity(int gravity) {
		try {
			super.setGravity(gravity);
		} catch (Exception e) {
			// dump to text in case of error while re-adjust layout after some
			// gravity change on the text
			super.setText(getText().toString());
			super.setGravity(gravity);
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		try {
			super.setText(text, type);
		} catch (Exception e) {
			// dump to string in case of exception enforcing the non-Spannable
			// text
			super.setText(text.toString());
		}
	}
}
