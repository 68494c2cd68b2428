/*
 * Builds a styled, title-less dialog from the shared dialog layout and turns it into a plain list
 * picker. The constructor only looks up the title and button views. showWithTitle must run before
 * the list is used, because it looks up the ListView, hides every button, and returns the inner
 * dialog for the caller to show. getListView and setListHeight both act on that ListView.
 */
package com.norsato.ui.myview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.ui.app.AppUtil;

public final class ListDialog extends Dialog {
	private Activity activity;

	private Dialog dialog;
	private View buttonsView;
	private Button cancelButton;
	private Button enterButton;
	private View titleView;
	private TextView titleText;
	private ListView listView;

	public ListDialog(Context context) {
		super(context);
		// The context must be an Activity, or this cast throws. It is used later only for display
		// metrics.
		activity = (Activity) context;

		dialog = new Dialog(context, R.style.theme_mydialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);

		buttonsView = dialog.findViewById(R.id.v_buttons);
		titleView = dialog.findViewById(R.id.v_title);
		titleText = (TextView) dialog.findViewById(R.id.tv_title);

		enterButton = (Button) dialog.findViewById(R.id.btn_enter);
		cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
	}

	public final Dialog showWithTitle(String title) {
		// A null title leaves the title area as the layout defines it.
		if (title != null) {
			showView(titleView);
			titleText.setText(title);
		}

		listView = (ListView) dialog.findViewById(R.id.lv_list);
		showView(listView);

		buttonsView.setVisibility(View.GONE);
		enterButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		// With all buttons hidden, a touch outside the dialog is how the user cancels it.
		dialog.setCanceledOnTouchOutside(true);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView
				.getLayoutParams();
		// Adds a 5dp gap above the list, converted to pixels for the current screen.
		params.topMargin = AppUtil.dpToPx(activity.getResources()
				.getDisplayMetrics(), 5);
		listView.setLayoutParams(params);

		return dialog;
	}

	private static void showView(View... views) {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public final ListView getListView() {
		return listView;
	}

	public final void setListHeight(int height) {
		// Does nothing until showWithTitle has looked up the list. The same call order applies to
		// getListView, which returns null before then.
		if (listView != null) {
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = height;

			listView.setLayoutParams(params);
		}
	}

}
