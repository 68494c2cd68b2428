/*
 * Sets the @-target on a long press in the helper chat. It takes the carrier from the pressed
 * talk, or else the activity's first carrier, stores its target id, marks it as the @ carrier and
 * labels the at-button with its name.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.chezhang.company.Carrier;
import com.norsato.chezhang.sns.message.ConsultTalk;

final class ContactLongClickListener implements View.OnLongClickListener {
	final HelperActivity.ChatAdapter.ChatViewHolder holder;

	ContactLongClickListener(final HelperActivity.ChatAdapter.ChatViewHolder paramChatViewHolder) {
		this.holder = paramChatViewHolder;
	}

	@Override
	public boolean onLongClick(View paramView) {
		boolean m = false;
		// With headerMode 0, a null item or a String item, the press is not consumed.
		if (this.holder.headerMode != 0) {
			Object obj = holder.adapter.getItem(holder.position);
			if ((obj != null) && (!(obj instanceof String))) {
				Carrier carrier;
				if (holder.headerMode == 2) {
					carrier = ((ConsultTalk) obj).getCarrier();
				} else {
					carrier = (Carrier) holder.adapter.activity.carriers.get(0);
				}
				// Official carriers always get the fixed target id "norsato0001".
				if (carrier.isOfficial()) {
					holder.adapter.activity.targetId = "norsato0001";
				} else {
					holder.adapter.activity.targetId = carrier.getIdentity().getTargetId();
				}
				holder.adapter.activity.carrierService.setAtCarrier(carrier.getIdentity().getId());// 给商家加@
				holder.adapter.activity.atButton.setText("@" + carrier.getName());
				m = true;
			}
		}
		return m;
	}
}
