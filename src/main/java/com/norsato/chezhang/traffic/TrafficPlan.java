package com.norsato.chezhang.traffic;

import com.norsato.chezhang.traffic.di.TrafficDi;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.util.Misc;

/**
 * Persistent plan record. Time cost, fee and type are plain ints with no range checks, so each
 * reads 0 until set.
 */
public class TrafficPlan extends AbstractPersistent<TrafficDi> {
	private String subject; // 标题
	private String content; // 内容
	private int timeCost; // 用时
	private int fee; // 票价
	private int type; // 类型

	public TrafficPlan(TrafficDi di, String id) {
		super(di, id);
	}

	/**
	 * 标题
	 */
	public final String getSubject() {
		// Subject passes through Misc.toString, while getContent returns the raw field,
		// which may be null.
		return Misc.toString(subject);
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * 内容
	 */

	public final String getContent() {
		return content;
	}

	public final void setContent(String content) {
		this.content = content;
	}

	public final int getTimeCost() {
		return timeCost;
	}

	public final void setTimeCost(int timeCost) {
		this.timeCost = timeCost;
	}

	public final int getFee() {
		return fee;
	}

	public final void setFee(int fee) {
		this.fee = fee;
	}

	/**
	 * 类型
	 */
	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}
}
