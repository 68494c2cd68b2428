/*
 * Long-press handling for chat messages. On another user's avatar image, it pre-fills the input
 * box with a reply mention and opens the soft keyboard. On a text view, it shows the activity's
 * context menu anchored to that view.
 */
package com.norsato.chezhang.ui;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.chezhang.R;
import com.norsato.tern.util.StringUtil;

final class ChatMessageLongClickListener implements View.OnLongClickListener {
	final GroupChatActivity.ChatAdapter.ItemHolder holder;

	ChatMessageLongClickListener(final GroupChatActivity.ChatAdapter.ItemHolder itemholder) {
		this.holder = itemholder;
	}

	@Override
	public boolean onLongClick(final View paramView) {
		boolean flag = true;
		if ((paramView instanceof ImageView)) {
			String s = StringUtil.valueOf(paramView.getTag());
			// Own messages, images still tagged "loading" and items without a user are skipped,
			// but the long press is still reported as consumed.
			if ((!holder.isMine) && (!s.equals("loading")) && (holder.user != null)) {
				// 开启软件盘
				holder.adapter.activity.inputEdit.setText("回复 @" + holder.user.getDisplayName() + " ");
				EditText editText = holder.adapter.activity.inputEdit;
				CharSequence charSequence = editText.getText();
				// Moving the cursor to the end lets the user type straight after the "@name "
				// prefix.
				if (charSequence instanceof Spannable) {
					Spannable spanText = (Spannable) charSequence;
					Selection.setSelection(spanText, charSequence.length());
				}
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
				InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0); // 显示软键盘
			}
		} else if (((paramView instanceof TextView)) && ((paramView instanceof TextView))) {
			// The pressed view is stored on the menu's content view under R.id.longclickview
			// before the menu is shown.
			holder.adapter.activity.contextMenu.getContentView().setTag(R.id.longclickview, paramView);
			holder.adapter.activity.contextMenu.show(paramView);
		}
		return flag;
	}
}
