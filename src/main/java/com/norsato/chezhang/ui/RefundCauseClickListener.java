/*
 * Handles a tap on a refund cause row and uses the row's view id as its index. It moves the check
 * mark from the previously selected row to this one and stores the index in selectedIndex.
 */
package com.norsato.chezhang.ui;

import android.view.View;
import android.widget.ImageView;

import com.norsato.chezhang.R;

final class RefundCauseClickListener implements View.OnClickListener {
	final OrderRefundCauseActivity activity;

	RefundCauseClickListener(OrderRefundCauseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		final int id = view.getId();

		// Example: with 4 causes, ids 0 to 2 move focus to the reason box and id 3 leaves focus as
		// it is.
		if (id != activity.causes.length - 1) {
			activity.reasonEdit.setFocusable(true);
			activity.reasonEdit.setFocusableInTouchMode(true);
			activity.reasonEdit.requestFocus();
		}

		// Null before the first pick; after that it finds the old row by its child position in
		// causeList.
		if (this.activity.selectedIndex != null) {
			((ImageView) activity.causeList.getChildAt(activity.selectedIndex).findViewById(R.id.iv_check))
					.setImageResource(R.drawable.bg_twocoach);
		}

		activity.selectedIndex = id;
		((ImageView) view.findViewById(R.id.iv_check))
				.setImageResource(R.drawable.bg_twocoach_check);
	}
}
