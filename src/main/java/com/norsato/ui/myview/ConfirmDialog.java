/*
 * Wraps an Android Dialog built from a fixed layout and forwards the DialogInterface calls to it.
 * Setters fill the title, message and button texts and store up to four listeners. create()
 * applies the cancel button's visibility, so it or show() must run after those setters. Many
 * setters are aliases that forward to one implementation, so both names behave the same.
 */
package com.norsato.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.norsato.chezhang.R;

/**
 * 确认对话框：标题、内容、确定和取消两个按钮。点击任一按钮后对话框关闭，再通知监听器。
 * 取消按钮只在设置了取消文字且没有 hideCancelButton() 时显示。
 */
public class ConfirmDialog implements DialogInterface, View.OnClickListener {
	/** OnDialogClick 收到的按钮编号 */
	public static final int BUTTON_CONFIRM = 0;
	public static final int BUTTON_CANCEL = 1;

	private final Dialog m_Dialog;
	private final TextView m_TvTitle;
	private final TextView m_TvMessage;
	private final TextView m_BtnConfirm;
	private final TextView m_BtnCancel;
	private boolean m_HasCancelText;
	private boolean m_CancelHidden;
	private ConfirmListener m_ConfirmListener;
	private CancelListener m_CancelListener;
	private OnDialogClick m_OnDialogClick;
	private OnConfirmedListener m_OnConfirmedListener;

	public ConfirmDialog(Context context) {
		this(context, null, null);
	}

	public ConfirmDialog(Context context, String title, String message) {
		m_Dialog = new Dialog(context, R.style.theme_list_dialog);
		// The no-title feature must be requested before setContentView, or Android throws.
		m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Dialog.setContentView(R.layout.dialog_confirm_cancel);
		m_TvTitle = (TextView) m_Dialog.findViewById(R.id.tv_title);
		m_TvMessage = (TextView) m_Dialog.findViewById(R.id.tv_content);
		m_BtnConfirm = (TextView) m_Dialog.findViewById(R.id.tv_positive);
		m_BtnCancel = (TextView) m_Dialog.findViewById(R.id.tv_negative);
		// Both buttons share this object as their click listener; onClick tells them apart by
		// identity.
		m_BtnConfirm.setOnClickListener(this);
		m_BtnCancel.setOnClickListener(this);
		// A null title and message are allowed here; a null title hides the title view.
		setTitleText(title);
		setMessage(message);
	}

	/**
	 * 标题为空时不显示标题栏
	 */
	public void setTitleText(String title) {
		m_TvTitle.setText(title);
		m_TvTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setTitle(String title) {
		setTitleText(title);
	}

	public void setMessage(String message) {
		m_TvMessage.setText(message);
	}

	public void setConfirmText(String text) {
		m_BtnConfirm.setText(text);
	}

	public void setPositiveText(String text) {
		setConfirmText(text);
	}

	public void setCancelText(String text) {
		m_BtnCancel.setText(text);
		// The flag stays true once set, even for a null or empty text, and nothing clears it.
		m_HasCancelText = true;
	}

	public void setNegativeText(String text) {
		setCancelText(text);
	}

	/**
	 * 只显示确定按钮
	 */
	public void hideCancelButton() {
		m_CancelHidden = true;
	}

	public void setOnConfirm(ConfirmListener listener) {
		m_ConfirmListener = listener;
	}

	public void setOnCancel(CancelListener listener) {
		m_CancelListener = listener;
	}

	public void setListener(ConfirmListener listener) {
		setOnConfirm(listener);
	}

	public void setListener(CancelListener listener) {
		setOnCancel(listener);
	}

	public void setOnDialogClick(OnDialogClick listener) {
		m_OnDialogClick = listener;
	}

	public void setOnConfirmedListener(OnConfirmedListener listener) {
		m_OnConfirmedListener = listener;
	}

	/**
	 * 对话框被取消（取消按钮、返回键、点击外部）时调用
	 */
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		m_Dialog.setOnCancelListener(listener);
	}

	public void setCancelable(boolean flag) {
		m_Dialog.setCancelable(flag);
	}

	public void setCanceledOnTouchOutside(boolean flag) {
		m_Dialog.setCanceledOnTouchOutside(flag);
	}

	/**
	 * 按当前设置确定按钮的显示，返回可显示的 Dialog（供 onCreateDialog 使用）
	 */
	public Dialog create() {
		// Visibility is decided here, not in the setters, so changes made after create() show only
		// on the next create() or show(). Cancel text that is set and not hidden makes the button
		// visible; any other combination hides it.
		m_BtnCancel.setVisibility(m_HasCancelText && !m_CancelHidden ? View.VISIBLE : View.GONE);
		return m_Dialog;
	}

	public Dialog buildDialog() {
		return create();
	}

	public void show() {
		create().show();
	}

	@Override
	public void cancel() {
		m_Dialog.cancel();
	}

	@Override
	public void dismiss() {
		m_Dialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v == m_BtnConfirm) {
			// Confirm dismisses rather than cancels, so a Dialog OnCancelListener is not involved;
			// ConfirmListener, OnConfirmedListener and OnDialogClick then run in that order, each
			// only if set.
			m_Dialog.dismiss();
			if (m_ConfirmListener != null) {
				m_ConfirmListener.onConfirm();
			}
			if (m_OnConfirmedListener != null) {
				m_OnConfirmedListener.onClick(v);
			}
			if (m_OnDialogClick != null) {
				m_OnDialogClick.onClick(BUTTON_CONFIRM);
			}
		} else if (v == m_BtnCancel) {
			// cancel() also leads to any OnCancelListener given through setOnCancelListener being
			// called, which the confirm path's dismiss() does not.
			m_Dialog.cancel();
			if (m_CancelListener != null) {
				m_CancelListener.onCancel();
			}
			if (m_OnDialogClick != null) {
				m_OnDialogClick.onClick(BUTTON_CANCEL);
			}
		}
	}

	public interface ConfirmListener {
		void onConfirm();
	}

	public interface CancelListener {
		void onCancel();
	}

	public interface OnDialogClick {
		/**
		 * @param buttonId BUTTON_CONFIRM(0) 或 BUTTON_CANCEL(1)
		 */
		void onClick(int buttonId);
	}

	public interface OnConfirmedListener {
		void onClick(View button);
	}
}
