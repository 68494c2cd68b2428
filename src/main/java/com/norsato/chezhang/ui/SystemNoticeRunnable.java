/*
 * Passes the system-notice summary built by LoadMessagesRunnable to the attention activity's
 * noticeUpdateMsg when the handler runs it.
 */
package com.norsato.chezhang.ui;

final class SystemNoticeRunnable implements Runnable {
	final LoadMessagesRunnable loader;
	private final MyAttentionActivity.MessageSummary bean;

	SystemNoticeRunnable(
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
