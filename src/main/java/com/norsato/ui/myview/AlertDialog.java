/*
 * Confirmation dialog drawn by an inner Dialog with its own layout and style: the constructor
 * fills the title and content and routes both buttons to onClick, while show, dismiss and
 * setCancelable act on that inner dialog. Before the first show, create_2 decides which buttons
 * appear: the positive one only when a positive listener is set, the negative one while its
 * listener is non-null, which it is by default. A click dismisses the dialog and then calls the
 * matching listener.
 */
package com.norsato.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

public class AlertDialog extends Dialog implements View.OnClickListener{
	private TextView m_TvTitle;
	private TextView m_TvContent;
	private TextView m_BtnPositive;
	private TextView m_BtnNegative;
	private Dialog m_Dialog;
	private OnPositiveClickListener m_PositiveListener;
	private OnNegativeClickListener m_NegativeListener;
	private CheckBox m_Check;
	private boolean m_Adjust;
	public final OnPositiveClickListener m_DefaultPositiveListener = new OnPositiveClickListener() {
		
		@Override
		public void onPositiveClick(View view, AlertDialog dialog) {
			cancel();
		}
	};
	
	public final OnNegativeClickListener m_DefaultNegativeListener = new OnNegativeClickListener() {
		
		@Override
		public void onNegativeClick(View view, AlertDialog dialog) {
			cancel();
		}
	};
	
	public AlertDialog(Context context,String title,String content) {
		super(context);
		// The negative button is therefore visible by default, and setting its listener to null
		// hides it. The positive listener starts null, so that button stays hidden until a
		// listener is set.
		m_NegativeListener = m_DefaultNegativeListener;
		m_Dialog = new Dialog(context,R.style.theme_list_dialog);
		m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Dialog.setContentView(R.layout.dialog_alerts);
		m_TvTitle = (TextView) m_Dialog.findViewById(R.id.tv_title);
		m_TvContent = (TextView) m_Dialog.findViewById(R.id.tv_content);
		setTitleText(title);
		setContentText(content);
		m_BtnPositive = (TextView) m_Dialog.findViewById(R.id.tv_positive);
		m_BtnNegative = (TextView) m_Dialog.findViewById(R.id.tv_negative);
		m_Check = (CheckBox)m_Dialog.findViewById(R.id.cb_extra);
		// The checkbox stays hidden unless setExtraCheckBox is called.
		m_Check.setVisibility(View.GONE);
		m_BtnPositive.setOnClickListener(this);
		m_BtnNegative.setOnClickListener(this);
		m_Dialog.setCanceledOnTouchOutside(true);
		
	}
	public void setCanceledOnTouchOutside(boolean canceledOntouchoutside){
		m_Dialog.setCanceledOnTouchOutside(canceledOntouchoutside);
	}
	
	public AlertDialog(Context context){
		this(context,null,null);
	}
	
	/**
	 * Without a positive button the negative one loses its 20 dp right margin. Content shorter
	 * than 10 characters, such as a 5-character message, is centered; longer text aligns left.
	 */
	public Dialog create_2(){
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) m_BtnNegative.getLayoutParams();
		m_BtnPositive.setVisibility(null==m_PositiveListener?View.GONE:View.VISIBLE);
		lp.rightMargin = null==m_PositiveListener?0:PageHelp.dip2px(getContext().getResources().getDisplayMetrics(), 20);
		m_BtnNegative.setLayoutParams(lp);
		m_BtnNegative.setVisibility(null!=m_NegativeListener?View.VISIBLE:View.GONE);
		// Marks the layout as done so show() skips it; listeners set after this no longer change
		// which buttons are visible.
		m_Adjust = true;
		boolean center = Misc.toString(m_TvContent.getText()).length()<10;
		m_TvContent.setGravity(center?Gravity.CENTER:Gravity.LEFT);
		return m_Dialog;
	}
	
	public void setDefaultPositiveListener(){
		setPostiveText("确定");
		m_PositiveListener =new OnPositiveClickListener() {
			@Override
			public void onPositiveClick(View view, AlertDialog dialog) {
				cancel();
			}
		};
	}
	public TextView setPostiveText(String text){
		m_BtnPositive.setText(text);
		return m_BtnPositive;
	}
	public TextView setNegativeText(String text){
		m_BtnNegative.setText(text);
		return m_BtnNegative;
	}
	
	public void setTitleText(String text){
		// An empty title keeps the layout's own text, whereas content is skipped only when null.
		if (!Misc.isEmpty(text)) {
			m_TvTitle.setText(text);
		}
	}
	public void setContentText(CharSequence text){
		if (null!=text) {
			m_TvContent.setText(text);
		}
	}
	
	public void setContentSize(int size){
		m_TvContent.setTextSize(size);
	}
	
	public void onClick(View v) {
		// The dialog is closed before either listener runs.
		dismiss();
		if (m_BtnPositive == v && m_PositiveListener != null) {
			m_PositiveListener.onPositiveClick(v, this);
		} else if (m_BtnNegative == v && m_NegativeListener != null) {
			m_NegativeListener.onNegativeClick(v, this);
		}
	}
	
	public void setOnPositiveClickListener(OnPositiveClickListener listener){
		m_PositiveListener = listener;
	}
	public void setOnNegativeClickListener(OnNegativeClickListener listener){
		m_NegativeListener = listener;
	}
	public void setExtraCheckBox(String text, boolean checked){
		if (!Misc.isEmpty(text)) {
			m_Check.setText(text);
		}
		m_Check.setVisibility(View.VISIBLE);
		m_Check.setChecked(checked);
	}
	
	public boolean isChecked(){
		return m_Check.isChecked();
	}
	
	@Override
	public void show() {
		// create_2 runs here only if it has not already been called directly.
		if (!m_Adjust) {
			create_2();
		}
		m_Dialog.show();
	}
	
	public void setCancelable(boolean flag){
		if (null!=m_Dialog) {
			m_Dialog.setCancelable(flag);
		}
	}
	@Override
	public void dismiss() {
		m_Dialog.dismiss();
	}
	public interface OnPositiveClickListener{
		public void onPositiveClick(View view,AlertDialog dialog);
	}
	
	public interface OnNegativeClickListener{
		public void onNegativeClick(View view,AlertDialog dialog);
	}
}
