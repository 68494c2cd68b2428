package com.norsato.chezhang.traffic;

import com.norsato.chezhang.traffic.impl.TrafficPersister;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.util.StringUtil;

/**
 * Persistent plan record. Capacity, quota and type are plain ints with no range checks, so each
 * reads 0 until set.
 */
public class TrafficPlan extends AbstractPersistent {
	private String subject; // 标题
	private String content; // 内容
	private int capacity;
	private int quota;
	private int type; // 类型

	public TrafficPlan(TrafficPersister persister, String id) {
		super(persister, id);
	}

	/**
	 * 标题
	 */
	public final String getSubject() {
		// Subject passes through StringUtil.toString, while getContent returns the raw field,
		// which may be null.
		return StringUtil.toString(subject);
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

	public final int getCapacity() {
		return capacity;
	}

	public final void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public final int getQuota() {
		return quota;
	}

	public final void setQuota(int quota) {
		this.quota = quota;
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
