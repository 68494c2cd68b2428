/*
 * Shows the promotion text kept in the tapped view's tag in the activity's dialog; a missing or
 * empty tag shows nothing.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.tern.util.Misc;

/**
 * 点班次的优惠信息：在对话框中显示完整的优惠文字（放在被点视图的 tag 里）
 */
final class BackCoachPromoClickListener implements View.OnClickListener {
	final BackCoachActivity activity;

	BackCoachPromoClickListener(BackCoachActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String promo = Misc.toString(v.getTag());
		if (!Misc.isEmpty(promo)) {
			activity.showdialog(promo);
		}
	}
}
