/*
 * Plain EditText subclass with the three standard view constructors, so it can be created from
 * code or inflated from XML with a style.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 群聊的消息输入框
 */
public class ChatEditText extends EditText {

	public ChatEditText(Context context) {
		super(context);
	}

	public ChatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
