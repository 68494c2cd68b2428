/*
 * Builds a loading dialog in code: a looping animated image plus a short message, placed side by
 * side or stacked. Each create call goes through creatDialog and replaces the static
 * m_TipTextView, so setMsg changes the text of the most recently built dialog only.
 */
package com.norsato.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsato.chezhang.R;

public class MyProgressDialog {

	/**
	 * Shared by all calls; null until the first dialog is built.
	 */
	private static TextView m_TipTextView;
	
	/**
	 * 设置提醒消息
	 * @param msg
	 */
	public static void setMsg(String msg){
		// Does nothing before any dialog exists.
		if(m_TipTextView!=null)
			m_TipTextView.setText(msg);
	}
	
	/**
	 * 得到自定义的progressDialog
	 * @param context
	 * @param b_return_key_activity_back 是否能用返回键返回上一级
	 * @param isMsgRight 提示语是否居右
	 * @return
	 */
	public static Dialog create(Context context, boolean b_return_key_activity_back,boolean isMsgRight) {
		return creatDialog(context, "", b_return_key_activity_back,isMsgRight);
	}
	
	/**
	 * 得到自定义的progressDialog
	 * @param context
	 * @param msg
	 * @param b_return_key_activity_back 是否能用返回键返回上一级
	 * @param isMsgRight 提示语是否居右
	 * @return
	 */
	public static Dialog create(Context context, String msg, boolean b_return_key_activity_back,boolean isMsgRight) {
		return creatDialog(context, msg, b_return_key_activity_back,isMsgRight);
	}
	
	private static Dialog creatDialog(Context context, String msg, boolean b_return_key_activity_back,boolean isMsgRight) {
		LinearLayout.LayoutParams costomLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams spaceshipImageLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		
		// main layout
		LinearLayout main = new LinearLayout(context);
		main.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.style_dialog_process));
		// With the message on the right, image and text sit in one row; otherwise the text sits
		// under the image. The margins are raw pixels, not dp, since setMargins takes pixels.
		if(isMsgRight){
			main.setOrientation(LinearLayout.HORIZONTAL);
			costomLp.setMargins(10, 0, 45, 0);
			spaceshipImageLp.setMargins(45, 25, 0, 25);
		}else{
			main.setOrientation(LinearLayout.VERTICAL);
			costomLp.setMargins(13, 8, 13, 38);
			spaceshipImageLp.setMargins(85, 45, 85, 10);
		}
		main.setGravity(Gravity.CENTER);
		// image layout
		ImageView spaceshipImage = new ImageView(context);
		spaceshipImage.setImageResource(R.drawable.publicloading);
		
		// 提示view
		m_TipTextView = new TextView(context);
		// 设置tip单位和文字大小
		m_TipTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		// The default text is set first and replaced only by a non-null, non-empty msg, so create
		// without a message always shows this default.
		setMsg("请稍候");
		m_TipTextView.setTextColor(Color.parseColor("#fa6648"));
		m_TipTextView.setId(R.id.processtextid);
		
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		
		if(msg!=null&&!"".equals(msg)){
			setMsg(msg);
		}
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		// The back key can cancel the dialog only when the flag is true; touches outside never
		// cancel it.
		loadingDialog.setCancelable(b_return_key_activity_back);
		loadingDialog.setCanceledOnTouchOutside(false);
		main.addView(spaceshipImage,spaceshipImageLp);
		main.addView(m_TipTextView,costomLp);
		LinearLayout.LayoutParams mainLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The root fills the dialog window; how much of the screen that is depends on the
		// loading_dialog style.
		loadingDialog.setContentView(main, mainLp);
		loadingDialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		return loadingDialog;
	}
}
