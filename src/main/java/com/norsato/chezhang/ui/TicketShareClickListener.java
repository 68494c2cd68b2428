/*
 * Builds a plain-text summary of one ticket's check-in details from values captured at
 * construction. On click it hands the text to the ticket detail activity's sendmsg.
 */
package com.norsato.chezhang.ui;

import android.view.View;

import com.norsato.tern.util.StringUtil;

/**
 * 检票信息分享点击监听器
 */
final class TicketShareClickListener implements View.OnClickListener {

	final TicketDetailActivity.TicketAdapter owner;
	private final String ticketNo;
	private final boolean noSeat;
	private final String seatNo;
	private final String pickupPassword;
	private final String checkGate;
	private final String trainSerial;
	private final String idNumber;

	TicketShareClickListener(TicketDetailActivity.TicketAdapter owner, String ticketNo, boolean noSeat, String seatNo, 
			String pickupPassword, String checkGate, String trainSerial, String idNumber) {
		this.owner = owner;
		this.ticketNo = ticketNo;
		this.noSeat = noSeat;
		this.seatNo = seatNo;
		this.pickupPassword = pickupPassword;
		this.checkGate = checkGate;
		this.trainSerial = trainSerial;
		this.idNumber = idNumber;
	}

	@Override
	public final void onClick(View v) {
		final StringBuilder sb = new StringBuilder();
		sb.append("电子票号：").append(ticketNo);
		//检票信息
		sb.append(noSeat ? "" : "\n座位号：" + seatNo);//自由/无座
		// Each optional field is appended on its own line only when it is non-empty, so a ticket
		// with only a number gives a single line.
		if (!StringUtil.isEmpty(pickupPassword)) {
			//取票密码
			sb.append("\n取票密码：").append(pickupPassword);
		}
		if (!StringUtil.isEmpty(checkGate)) {
			//检票口
			sb.append("\n检票口：").append(checkGate);
		}
		// A serial of 24 characters or more is left out entirely.
		if (!StringUtil.isEmpty(trainSerial) && trainSerial.length() < 24) {
			//车票串号，长度小于24才显示
			sb.append("\n车票串号：").append(trainSerial);
		}
		if (!StringUtil.isEmpty(idNumber)) {
			//取票证件
			sb.append("\n证件号：").append(idNumber);
		}

		owner.activity.sendmsg(sb.toString());
	}

}
