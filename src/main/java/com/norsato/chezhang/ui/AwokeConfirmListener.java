/*
 * Handles the positive button of the departure reminder dialog. It cancels the reminder and opens
 * the route comment screen with the unite id and a formatted target object. It then removes the
 * reminder and closes the activity.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;
import android.view.View;

import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.traffic.Route;
import com.norsato.tern.ChatSession;
import com.norsato.tern.util.StringUtil;
import com.norsato.ui.myview.MessageDialog;

/**
 * 启程提醒确定点击监听器
 */
final class AwokeConfirmListener implements MessageDialog.OnPositiveClickListener {

	final AwokeActivity activity;

	AwokeConfirmListener(AwokeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPositiveClick(View view, MessageDialog dialog) {
		activity.cancelAwoke();
		final Intent intent = new Intent(activity, RouteCommontActivity.class);
		intent.putExtra("unite_id", activity.commentParams.getUniteId());
		final String routeId = activity.commentParams.getRouteId();		//路线ID
		String obj;
		// A route id takes precedence. The coach id is used only when the route id is empty, and
		// an empty coach id is passed on unformatted.
		if (StringUtil.isEmpty(routeId)) {
			//没有路线ID，使用班次ID
			obj = activity.commentParams.getCoachId();		//班次ID
			if (!StringUtil.isEmpty(obj))
				obj = ChatSession.format(obj, Coach.class);
		} else {
			//有路线编号，那就以路线为准了
			obj = ChatSession.format(routeId, Route.class);
		}
		intent.putExtra("object", obj);
		activity.startActivity(intent);
		activity.removeAwoke();
		activity.finish();
	}

}
