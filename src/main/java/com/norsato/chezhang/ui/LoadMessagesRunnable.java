/*
 * Builds two message summaries for the attention screen from snsManager, one for system notices
 * and one for customer-service talks. Each summary is posted to the activity's handler so that
 * noticeUpdateMsg runs there.
 */
package com.norsato.chezhang.ui;

final class LoadMessagesRunnable implements Runnable {
	final MyAttentionActivity activity;

	LoadMessagesRunnable(MyAttentionActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// 系统通知
		activity.upateMyXianquan();
		// Content is the first system message's title and stays unset when the list is null or
		// empty. The unread count is filled either way.
		MyAttentionActivity.MessageSummary systemSummary = activity.new MessageSummary();
		activity.systemMessages = activity.snsManager
				.getSystemMessages();
		if (activity.systemMessages != null
				&& activity.systemMessages
						.size() > 0) {
			systemSummary.content = activity.systemMessages
					.get(0).getTitle();
		}
		systemSummary.type = 1;
		systemSummary.number = activity.snsManager
				.getSystemUnreadCount();
		// With no handler, the summary is dropped and the screen is not updated.
		if (activity.handler != null) {
			activity.handler
					.post(new SystemNoticeRunnable(
							this, systemSummary));
		}

		// ---------------------- 客服信息-------------------
		activity.consultTalks = activity.snsManager
				.getConsultTalks();
		MyAttentionActivity.MessageSummary consultSummary = activity.new MessageSummary();

		// Unlike the system summary, the count and content are filled only when talks exist, and
		// the content comes from the last talk in the list.
		consultSummary.type = 0;
		if (activity.consultTalks != null
				&& activity.consultTalks
						.size() > 0) {
			consultSummary.number = activity.snsManager
					.getConsultUnreadCount();
			consultSummary.content = activity.consultTalks
					.get(activity.consultTalks
							.size() - 1)
					.getContent();
		}
		if (activity.handler != null) {
			activity.handler
					.post(new ConsultNoticeRunnable(
							this, consultSummary));
		}
	}
}
