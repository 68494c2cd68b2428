/*
 * Passes the customer-service summary built by LoadMessagesRunnable to the activity's
 * noticeUpdateMsg when the handler runs it.
 */
package com.norsato.chezhang.ui;

final class ConsultNoticeRunnable implements Runnable {
	final LoadMessagesRunnable loader;
	private final MyAttentionActivity.MessageSummary bean;

	ConsultNoticeRunnable(
			LoadMessagesRunnable loader,
			MyAttentionActivity.MessageSummary bean) {
		this.loader = loader;
		this.bean = bean;
	}

	@Override
	public final void run() {
		loader.activity
				.noticeUpdateMsg(bean);
	}
}
