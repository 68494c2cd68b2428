/*
 * Creates or refreshes system messages for the activity's order in two independent steps. If the
 * order's go coach belongs to a route group, it resets the order's comment params and flushes the
 * order. It then finds or builds the ConsultTalk keyed by the params' short id, sets its reminder
 * text, unread state, type and send time, and flushes it. Next it asks SnsService for a consult
 * for the go coach and, when that talk and a CarrierManager both exist, assigns the default
 * carrier and flushes it. Each flushed message triggers a "receive_systemmsg" broadcast.
 */
package com.norsato.chezhang.ui;

import android.content.Intent;

import com.norsato.chezhang.company.CarrierManager;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.ticket.Order;
import com.norsato.tern.util.StringUtil;
import com.norsato.ui.app.AppUtil;

import java.util.Date;

final class PurchaseTalkTask implements Runnable {
	final AwokeActivity activity;
	
	PurchaseTalkTask(AwokeActivity that){
		activity=that;
	}
	@Override
	public void run() {
		RouteGroup rg=activity.snsService.routeGroupOf(activity.order.getGoCoach());
		if(rg!=null){
			CommentParams cp=activity.snsService.getCommentParams(activity.order.getOrderKey().getShortId());
			cp.initState();
			Order.flushOrder(activity.order);
			String fo=cp.getParamsKey().getShortId();
			ConsultTalk tk=(ConsultTalk)activity.serviceLocator.getKeeper(ConsultTalk.class).find(fo);
			String rid=activity.order.getGoCoach().getCoachKey().getId();
			String time=activity.order.getGoCoach().getLineName();
			// A new talk is built only when none is stored. Its image urls carry the coach id, the
			// group full id and the params id, in that order.
			if(tk==null){
				tk=activity.snsService.getConsult(fo);
				tk.setType(ConsultTalk.COMMENT_CREATED.id);
				tk.setLevel(ConsultTalk.COMMENT_REMIND.id);
				tk.setImageUrls(new String[]{rid,rg.getGroupKey().getFullId(),cp.getParamsKey().getId()});
			}
			tk.setContent("你购买的订单("+AppUtil.highlightText(StringUtil.toString(time).replace("-", "→"))+")即将发车，点击本条信息即可开始进行坐车点评，领取30贡献值及0.3元代金券！");
			tk.setReadState(0);
			// This overrides any type set at creation: LOCAL_CREATED once the comment is
			// published, COMMENT_CREATED otherwise.
			if(cp.isPublished()){//已点评
				tk.setType(ConsultTalk.LOCAL_CREATED.id);
			}else{
				tk.setType(ConsultTalk.COMMENT_CREATED.id);
			}
			tk.setSendTime(new Date());
			tk.updateTimestamp();
			tk.flush();
			activity.sendBroadcast(new Intent("receive_systemmsg"));
		}
		
		// This step runs even when no route group was found above.
		SnsService sns=(SnsService)activity.serviceLocator.getService(SnsService.class);
		final CarrierManager cm=(CarrierManager)activity.serviceLocator.getService(CarrierManager.class);
		ConsultTalk talk=sns.createConsultFor(activity.order.getGoCoach());
		if(talk!=null&&cm!=null){
			talk.setCarrier(cm.getDefaultCarrier());
			talk.updateTimestamp();
			talk.flush();
			activity.sendBroadcast(new Intent("receive_systemmsg"));
		}
	}

}
