/*
 * Builds the helper screen's talk list. When logged out, it adds a login prompt; otherwise it adds
 * the stored talks, marking unread ones read and appending the talk matching objectExtra last. It
 * then sends message 1 to uiHandler and schedules a talk sync ten seconds later.
 */
package com.norsato.chezhang.ui;

import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.user.User;
import com.norsato.tern.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

final class HelperLoadTask implements Runnable {
	final HelperActivity activity;

	HelperLoadTask(final HelperActivity helper) {
		this.activity = helper;
	}

	@Override
	public void run() {
		activity.talkList = new ArrayList<Object>();
		boolean flag = false;
		ConsultTalk obj = null;
		if (!activity.hasLogin()) {
			activity.talkList.add("使用“坐车助手”，请先登录线圈，点击登录");
			activity.laodtemmsg();
			flag = true;
		} else {
			List list = activity.snsService.getTalks();
			if (list != null && list.size() > 0) {
				for (final Iterator<ConsultTalk> iterator = ((List<ConsultTalk>) list).iterator(); iterator.hasNext();) {
					final ConsultTalk consulttalk = (ConsultTalk) iterator.next();
					if (consulttalk == null) {
						continue;
					}
					boolean flag2 = false;
					boolean flag3 = false;
					if (!StringUtil.isEmpty(activity.objectExtra) && activity.objectExtra.equals(consulttalk.getContent())) {
						consulttalk.setSendTime(new Date());
						obj = consulttalk;
						flag2 = true;
						flag3 = true;
					}
					if (consulttalk.getReadState() == 0) {
						consulttalk.setReadState(1);
						flag3 = true;
					}
					// A matched or newly read talk gets a new timestamp and is flushed; the
					// matched one is left out here and appended after the loop.
					if (flag3) {
						consulttalk.updateTimestamp();
						consulttalk.flush();
					}
					if (!flag2) {
						activity.talkList.add(consulttalk);
					}
				}
			} else {
				// With no stored talks, one temporary service-reply talk without a user is
				// created, marked read and saved.
				ConsultTalk tempTalk = activity.createTempTalk(HelperActivity.TEMP_TALK_CONTENT);
				tempTalk.setUser((User) null);
				tempTalk.setType(ConsultTalk.SERVICE_REPLY.id);
				tempTalk.markRead();
				tempTalk.flush();
				activity.talkList.add(tempTalk);
			}
			if (!StringUtil.isEmpty(activity.objectExtra)) {
				// If no stored talk matched objectExtra, a new guide talk is created for it.
				ConsultTalk consulttalk2 = obj == null ? activity.createGuideTalk(activity.objectExtra) : obj;
				activity.talkList.add(consulttalk2);
			}
			if (activity.talkList != null) {
				flag = true;
			}
		}
		if (flag) {
			activity.uiHandler.sendEmptyMessage(1);
			activity.uiHandler.postDelayed(new HelperRefreshTask(this), 10000l);
		}
	}
}
