/*
 * Runs a loop on its own thread that refreshes the session user, fetches pending push messages
 * through the message manager and applies a local action to each one based on its subject. The
 * loop ends once the service's destroyed flag is set. Up to nine messages per round are handed to
 * the service's handler, and broadcasts then tell open screens what to refresh. All state lives on
 * the shared PushService: the wake lock and its held flag, timeoutPending, which lets this thread
 * queue only one release timeout at a time, and currentUser, which the handler reads when it
 * builds chat notifications.
 */
package com.norsato.chezhang.background;

import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;

import com.norsato.chezhang.company.Carrier;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.message.PushMessage;
import com.norsato.chezhang.user.User;
import com.norsato.tern.util.StringUtil;

import java.util.List;

final class PollThread extends Thread {
	
	final PushService service;
	
	PollThread(PushService service, String name) {
		super(name);
		this.service = service;
	}

	@Override
	public final void run() {
		while (!service.destroyed) {
			// The user is re-read from the session manager on every round, before the fetch, so
			// each round works with the latest session.
			this.service.currentUser = this.service.sessionManager.getCurrentUser();
			User.bindSession(service.currentUser, this.service.serviceContainer, this.service.sessionManager);
			boolean chatMsg = false;
			boolean helperMsg = false;
			
			long startTime = SystemClock.elapsedRealtime();
            List<PushMessage> messages = this.service.messageManager.listAllChats();
			// fetchTime covers only listAllChats; it is used later to pick the wait length when
			// the fetch gave nothing to handle.
			long fetchTime = SystemClock.elapsedRealtime() - startTime;

			// A null list, or no handler, falls to the else branch. That branch is the only place
			// the loop releases the wake lock and waits; after a non-null list, even an empty one,
			// the next fetch starts at once.
			if (null != this.service.handler && null != messages) {
				int size = messages.size();
				// 有新的消息，屏幕未亮
				if (size > 0 && !this.service.timeoutPending
				        && !(this.service.powerManager != null 
				                && this.service.powerManager.isScreenOn())) {
				    this.service.wakeLock = service.getWakeLock();
				    
                    // The held flag keeps this thread from acquiring the lock again while an
                    // earlier acquire is still recorded.
                    if (this.service.wakeLock != null && !this.service.wakeLockHeld) {
                        this.service.wakeLock.acquire();
                        this.service.wakeLockHeld = true;
                    }
                    
                    // 3分钟后发出超时消息以释放休眠锁
                    this.service.handler.sendEmptyMessageDelayed(8, 180000L);
                    // This is set together with the delayed what 8 message, and PushHandler clears
                    // it when that message arrives, which lets a later batch queue a new timeout.
                    this.service.timeoutPending = true;
				}
				
				for (final PushMessage msg : messages) {
				    if (null == msg)
				        continue;
				    
				    // 好友消息,保存自己与好友本地的聊天消息以及系统时间
				    if (msg.matchesSubject(PushMessage.CHAT)) { 
				        // The chat record is stored and tied to the sender (looked up by mobile)
				        // before the own-account check, so the user's own messages are also saved
				        // locally.
				        ChatRecord record = this.service.messageManager.createChatRecord(msg);
				        User user = this.service.userManager.getUserByMobile(record.getPeerId());
				        record.setUser(user);
				        record.updateTimestamp();
				        record.flush();
				        
				        // 消息来自当前用户本人时不再处理
				        User currentUser = this.service.sessionManager.getCurrentUser();
				        if (null != currentUser && currentUser.isSameAccount(user)) {
				            // Own-account chats skip the subject switch and the handler hand-off
				            // below, so they raise no notification and do not set chatMsg.
				            continue;
				        }
				    }
				    
				    if (null != msg) {
		                // Subjects not listed here, such as REWARD or SYSTEM_NOTICE, get no local
		                // action but are still forwarded to the handler below.
		                if (msg.matchesSubject(PushMessage.GROUP_MESSAGE) 
		                        || msg.matchesSubject(PushMessage.RECOMMEND_ROUTE_SUCCESS)) {
		                    this.service.messageManager.removeMessage(msg);
		                }  else if (msg.matchesSubject(PushMessage.CONSULT_REPLY)) {// 用车顾问回复
		                    this.service.messageManager.markRead(msg);
		                } else if (msg.matchesSubject(PushMessage.FEEDBACK_REPLY)
		                        || msg.matchesSubject(PushMessage.RELPY_ACCEPT)
		                        || msg.matchesSubject(PushMessage.APPEAL_REPLY)
		                        || msg.matchesSubject(PushMessage.COMMENT_PRAISE)
		                        ) {
		                    this.service.messageManager.removeMessage(msg);
		                } else if (msg.matchesSubject(PushMessage.ORDER_STATUS)) { // 订单
		                    this.service.messageManager.acceptMessage(msg);
		                } else if (msg.matchesSubject(PushMessage.ORDER_TOKEN)) { // 令牌
		                    this.service.messageManager.sendMessage(msg);
		                } else if (msg.matchesSubject(PushMessage.GET_TICKET)) { // 请求取票
		                    this.service.messageManager.retractMessage(msg);
		                } else if (msg.matchesSubject(PushMessage.CARRIER_REPLY)) { // 司机回复
		                    ConsultTalk talk = this.service.messageManager.replyConsult(msg);
		                    Carrier carrier = this.service.carrierManager.loadCarrier(msg.getSubjectId());
		                    // If no carrier is found for the subject id, the consult talk returned
		                    // by replyConsult gets no carrier and is not flushed here.
		                    if (null != carrier) {
		                        this.service.carrierManager.recordRecentCarrier(carrier.getKey().getId());
		                        carrier.refreshTimestamp();
		                        carrier.flush();
		                        
		                        talk.setCarrier(carrier);
		                        talk.updateTimestamp();
		                        talk.flush();
		                    }
		                }
		            }
				    
                    // new Message() leaves what at 0, so PushHandler treats this as a push message
                    // rather than the what 8 timeout.
                    Message smsg = new Message();
                    smsg.obj = msg;
                    
                    // 如果消息量很大则只清空消息队列，不发送通知
	                if (size < 10) {
	                    // With a batch of 10 or more, nothing reaches the handler and neither flag
	                    // is set, so only the size broadcast below fires.
	                    this.service.handler.sendMessage(smsg);
	                    
	                    if (msg.matchesSubject(PushMessage.CHAT)) {
	                        chatMsg = true;
	                    } else if (msg.matchesSubject(PushMessage.CONSULT_REPLY) 
	                            || msg.matchesSubject(PushMessage.GET_TICKET) 
	                            || msg.matchesSubject(PushMessage.CARRIER_REPLY) 
	                            || msg.matchesSubject(PushMessage.ORDER_STATUS) 
	                            || msg.matchesSubject(PushMessage.ORDER_TOKEN)
	                            || msg.matchesSubject(PushMessage.GROUP_MESSAGE)) {
	                        helperMsg = true;
	                    }
	                }
				}
				
				// Chat wins over helper: a batch holding one CHAT and one ORDER_STATUS sends only
				// receive_allmsg.
				if (helperMsg && !chatMsg) {
				    service.sendBroadcast(new Intent("receive_systemmsg"));
				} else if (chatMsg) {
				    service.sendBroadcast(new Intent("receive_allmsg"));
				}
				
                // 消息量很大，通知刷新全部消息
                if (size >= 10) {
                    // Example: 12 messages give one receive_allmsg here plus filter_mine_order
                    // below, with no per-message handling in the handler.
                    service.sendBroadcast(new Intent("receive_allmsg"));
                }
                // This is sent after every non-null list, including an empty one.
                this.service.sendBroadcast(new Intent("filter_mine_order"));
			} else {
			    
			    // 释放休眠锁
			    service.releaseWakeLock();
			    
	            // 准备下一次轮询消息
	            int duration = 120000;
	            // The default wait is 120000 ms (2 minutes). Only when fastPoll is on and the
	            // fetch itself took at least 240000 ms does it drop to 1000 ms.
	            if ((fetchTime >= 240000L
	                    && this.service.fastPoll)) {
	                duration = 1000;
	            }
	            
                // wait needs this thread object's monitor, and a notify on that object ends it
                // early; an interrupt is only logged, and the loop goes on to check destroyed and
                // poll again.
                synchronized (this) {
                    try {
                        wait(duration);
                    } catch (InterruptedException e) {
                        StringUtil.LOG.ej(e.getMessage());
                    }
                }
			}
		} // while
	}
}
