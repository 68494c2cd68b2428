/*
 * Builds a themed, title-less dialog from the dialog layout in one of two modes, list or text
 * content, toggling the title, the button row and each button. The create methods and setters
 * configure and return the separate inner Dialog held in m_Dialog, not this instance, so callers
 * show the returned object.
 */
package com.norsato.ui.myview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

public class YMDialog extends Dialog {

	private Activity m_Activity;
	private Dialog m_Dialog;

	private ListView m_Lvlist;
	private TextView m_TvContent;

	private View m_Vtitle;
	private TextView m_TvTitle;
	private Button m_BtnEnter;
	private Button m_BtnCancel;
	private View m_VButton;

	public YMDialog(Context context) {
		super(context);
		// The context must be an Activity; its resources supply the display metrics for the list
		// margin.
		m_Activity = (Activity) context;
		m_Dialog = new Dialog(context, R.style.theme_mydialog);
		m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Dialog.setContentView(R.layout.dialog);

		m_VButton = (View) m_Dialog.findViewById(R.id.v_buttons);

		m_Vtitle = (View) m_Dialog.findViewById(R.id.v_title);
		m_TvTitle = (TextView) m_Dialog.findViewById(R.id.tv_title);

		m_BtnEnter = (Button) m_Dialog.findViewById(R.id.btn_enter);
		m_BtnCancel = (Button) m_Dialog.findViewById(R.id.btn_cancel);
	}

	public Dialog createListDialog(String title, boolean haveEnter, boolean haveCancel) {
		if (title != null) {
			// A null title leaves the title bar in whatever visibility the layout gives it.
			showView(m_Vtitle);
			setTitleText(title);
		}
		m_Lvlist = (ListView) m_Dialog.findViewById(R.id.lv_list);
		showView(m_Lvlist);
		// The button row is hidden only when neither button is requested.
		m_VButton.setVisibility(viewstate(haveEnter || haveCancel));
		m_BtnEnter.setVisibility(viewstate(haveEnter));
		m_BtnCancel.setVisibility(viewstate(haveCancel));
		m_Dialog.setCanceledOnTouchOutside(true);

		// Adds a 5dp top margin to the list in this case.
		if (!haveEnter && !haveCancel) { // no operate button,margin top
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) m_Lvlist.getLayoutParams();
			lp.topMargin = PageHelp.dip2px(m_Activity.getResources().getDisplayMetrics(), 5);
			m_Lvlist.setLayoutParams(lp);
		}
		return m_Dialog;
	}

	public Dialog createContentDialog(String title, boolean haveEnter, boolean haveCancel, Object content) {
		if (title != null) {
			showView(m_Vtitle);
			setTitleText(title);
		}
		m_TvContent = (TextView) m_Dialog.findViewById(R.id.tv_content);
		showView(m_TvContent);
		if (content instanceof String) {
			m_TvContent.setText(String.valueOf(content));
		} else if (content instanceof Integer) {
			// The int is passed to TextView.setText(int), which takes it as a string resource id;
			// content of any other type leaves the text unchanged.
			m_TvContent.setText(Misc.toInt(Misc.toString(content)));
		} else if (content instanceof SpannableStringBuilder) {
			m_TvContent.setText((SpannableStringBuilder) content);
		}
		// Lets long text scroll inside the view, with its scrollbar kept visible.
		m_TvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		m_TvContent.setScrollbarFadingEnabled(false);
		m_VButton.setVisibility(viewstate(haveEnter || haveCancel));
		m_BtnEnter.setVisibility(viewstate(haveEnter));
		m_BtnCancel.setVisibility(viewstate(haveCancel));
		return m_Dialog;
	}

	public Dialog setTitleText(String title) {
		m_TvTitle.setText(title);
		return m_Dialog;
	}

	public Dialog setContentText(String content) {
		// Requires createContentDialog to have run first, since m_TvContent is set only there.
		m_TvContent.setText(content);
		return m_Dialog;
	}

	private void showView(View... views) {
		for (View v : views) {
			v.setVisibility(View.VISIBLE);
		}
	}

	private int viewstate(boolean flag) {
		return flag ? View.VISIBLE : View.GONE;

	}

	public Button getEnterButton() {
		return m_BtnEnter;
	}

	public Button getCancelButton() {
		return m_BtnCancel;
	}

	public ListView getListView() {
		// Null until createListDialog has run.
		return m_Lvlist;
	}

	/**
	 * setListHeight
	 * 
	 * @param height
	 */
	public void setListHeight(int height) {
		// Does nothing before createListDialog has looked up the list.
		if (m_Lvlist != null) {
			ViewGroup.LayoutParams lp = m_Lvlist.getLayoutParams();
			lp.height = height;
			m_Lvlist.setLayoutParams(lp);
		}
	}

}
