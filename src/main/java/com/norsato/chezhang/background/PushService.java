/*
 * Runs a background thread that polls the SNS service for push messages, stores each one through
 * the SNS, user and company services, and turns it into a notification or an in-app broadcast.
 * onCreate looks up the services, registers the see-message receiver and takes a partial wake
 * lock. onStartCommand records the always-connect option and starts the poll thread if none is
 * set. The thread passes each message to m_Handler, which shows a reward notification, sends a
 * broadcast when the matching screen is on top, or shows a default notification. onDestroy sets
 * m_IsDestroyed and clears m_Handler, which ends the poll loop and stops delivery.
 */
package com.norsato.chezhang.background;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.norsato.chezhang.BuyApplication;
import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.R;
import com.norsato.chezhang.company.Carrier;
import com.norsato.chezhang.company.CompanyService;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.SnsService;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.message.PushMessage;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ui.GroupChatActivity;
import com.norsato.chezhang.ui.HelperActivity;
import com.norsato.chezhang.ui.MainActivity;
import com.norsato.chezhang.ui.MyAttentionActivity;
import com.norsato.chezhang.ui.RewardActivity;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserService;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ActivityHelper;

import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushService extends Service {
	public static final Logger _Logger = LoggerFactory.getLogger(PushService.class);

	public static final int NOTIFY_DEFAULT_ID = 10001;
	public static final int NOTIFY_SYS_ID = 10002;
	public static final int NOTIFY_HELPER_ID = 10003;
	public static final int NOTIFY_REWARD_ID = 10004;

	/**
	 * 240000 ms (four minutes); the poll back-off waits half of it, 120000 ms.
	 */
	private static final int LONG_POLL_INTERVAL = 4 * 60 * 1000;
	/**
	 * Tested as a bit mask against msg.what: what 8 or 12 match, while the 0 of a plain new
	 * Message does not.
	 */
	private static final int HANDLER_WAKELOCK = 8;

	public static final int OPTION_ONLY_PEEK = 0x10;
	public static final int OPTION_ONLY_BROADCAST = 0x20;
	public static final int OPTION_ONLY_GROUP = 0x40;

	private AlarmManager m_Am;
	private User m_LoginUser;
	private PowerManager.WakeLock m_WakeLock;

	DataSource m_DataSource;

	SystemService m_SystemService;

	SnsService m_SnsService;

	UserService m_UserService;

	CompanyService m_CompanyService;

	Thread m_PollThread;
	NotificationManager m_Nm;
	boolean m_AlwaysConnect;

	long m_ChatTimestamp;
	long m_HelperTimestamp;

	boolean m_IsDestroyed = false;
	/**
	 * Counts messages reaching the notification branch; m_UploadReciver sets it back to 0.
	 */
	private int m_MsgNum = 0;
	public int m_NotifyId;
	Random m_Rd = new Random();
	public static final String MARK_FROM_PUSH = "from_pushservice";

	public static final String FILTER_SEE_MSG = "filter_see_msg";

	@Override
	public void onCreate() {
		super.onCreate();

		BuyApplication app = (BuyApplication) getApplication();
		m_Am = (AlarmManager) getSystemService(ALARM_SERVICE);
		m_DataSource = app.getDataSource();
		m_SystemService = m_DataSource.getService(SystemService.class);
		m_SnsService = m_DataSource.getService(SnsService.class);
		m_UserService = m_DataSource.getService(UserService.class);
		m_CompanyService = m_DataSource.getService(CompanyService.class);
		m_Nm = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
		// Paired with the unregisterReceiver in onDestroy; a second registration without it would
		// leak the receiver.
		registerReceiver(m_UploadReciver, new IntentFilter(FILTER_SEE_MSG));
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is taken at creation so the CPU stays on while polling; it is released in
		// onDestroy or by a HANDLER_WAKELOCK message.
		m_WakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		m_WakeLock.acquire();
	}

	Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (HANDLER_WAKELOCK == (msg.what & HANDLER_WAKELOCK)) {
				if (m_WakeLock != null && m_WakeLock.isHeld()) {
					m_WakeLock.release();
				}
				// msg.arg1 is the delay in milliseconds: with arg1 = 120000 the alarm restarts
				// this service two minutes on. That intent has no "option" extra, so
				// onStartCommand sets m_AlwaysConnect to true.
				PendingIntent pi = PendingIntent.getService(PushService.this, 0, new Intent(PushService.this, PushService.class), 0);
				_Logger.info(new StringBuilder(String.valueOf(SystemClock.elapsedRealtime())).append("-")
						.append(SystemClock.elapsedRealtime() + msg.arg1).toString());

				m_Am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + msg.arg1, pi);
			} else {
				PendingIntent contentIntent = null;
				// Incremented before the null check, so a message with no object still counts.
				m_MsgNum++;
				Intent intent = null;
				String noticeTitle = "您有新的消息";
				String content = "新消息在等你，快看看哦~";
				PushMessage sm = (PushMessage) msg.obj;
				if (sm != null) {
					if (sm.isMessageType(PushMessage.TYPE_REWARD)) {
						noticeTitle = "噢耶，你的努力有回报哦";
						content = sm.getContent();
						intent = new Intent(PushService.this, RewardActivity.class).putExtra("needrefresh", true);
						// A fixed request code with FLAG_UPDATE_CURRENT makes each reward reuse
						// one PendingIntent and overwrite its extras.
						contentIntent = PendingIntent.getActivity(PushService.this, NOTIFY_REWARD_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						try {
							Notification notif = new Notification(R.drawable.icon, noticeTitle, System.currentTimeMillis());
							// Cancelling and then notifying under the same id keeps a single
							// reward notification, and each new one vibrates again: after a 300 ms
							// delay, two 100 ms pulses.
							m_Nm.cancel(NOTIFY_REWARD_ID);
							notif.flags = Notification.FLAG_AUTO_CANCEL;
							notif.vibrate = new long[] { 300, 100, 300, 100, 300 };
							notif.setLatestEventInfo(PushService.this, noticeTitle, content, contentIntent);
							m_Nm.notify(NOTIFY_REWARD_ID, notif);
						} catch (Throwable e) {
							_Logger.info(e.getMessage());
						}
					} else {
						intent = new Intent(PushService.this, MainActivity.class);
						// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward on the
						// attention tab instead of stacking a new one.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra(MainActivity.EXTRA_TAB_NAME, MyAttentionActivity.class.getSimpleName());
						intent.putExtra(MainActivity.EXTRA_TAB_INDEX, MainActivity.INDEX_MYATTENTIONACTIVITY);
						intent.putExtra(MARK_FROM_PUSH, true);
						contentIntent = PendingIntent.getActivity(PushService.this, NOTIFY_DEFAULT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						ActivityManager manager = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
						// Only the front activity matters. If it already shows the matching
						// screen, an in-app broadcast is sent instead of a notification.
						// Since API 21 only the app's own tasks are listed, none while it shows no screen.
						List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
						String className = tasks.isEmpty() ? null : tasks.get(0).topActivity.getClassName();

						// When a chat message arrives while GroupChatActivity is on top, nothing
						// is shown in the status bar; the ordinal and reference are sent under two
						// pairs of keys.
						if (sm.isMessageType(PushMessage.TYPE_CHAT_MESSAGE) && GroupChatActivity.class.getName().equals(className)) {
							Intent subIntent = new Intent("new_chat_item");
							subIntent.putExtra("object_id", sm.getPersistenceId().getOrdinal());
							subIntent.putExtra("unite_id", sm.getReference());
							subIntent.putExtra("push_refrence", sm.getPersistenceId().getOrdinal());
							subIntent.putExtra("push_subject", sm.getReference());
							subIntent.putExtra("push_notice_title", noticeTitle);
							subIntent.putExtra("push_notice_content", content);
							// setPackage keeps the broadcast inside this app.
							subIntent.setPackage(getPackageName());
							sendBroadcast(subIntent);
						} else if ((sm.isMessageType(PushMessage.TYPE_CONSULT_RELP) || sm.isMessageType(PushMessage.TYPE_GET_TICKET)
								|| sm.isMessageType(PushMessage.TYPE_CARRIER_REPLY) || sm.isMessageType(PushMessage.TYPE_ORDER_CHANGE) || sm
									.isMessageType(PushMessage.TYPE_ORDER_TOKEN))
								&& HelperActivity.class.getName().equals(className)) {
							// Consult, ticket, carrier and order messages are handed to
							// HelperActivity the same way when it is on top.
							Intent subIntent = new Intent("helper_item");
							subIntent.putExtra("object_id", sm.getPersistenceId().getOrdinal());
							subIntent.setPackage(getPackageName());
							sendBroadcast(subIntent);
						} else {
							try {
								Notification notif = new Notification(R.drawable.icon, noticeTitle, System.currentTimeMillis());
								m_Nm.cancel(NOTIFY_DEFAULT_ID);
								notif.flags = Notification.FLAG_AUTO_CANCEL;
								notif.vibrate = new long[] { 300, 100, 300, 100, 300 };
								notif.setLatestEventInfo(PushService.this, noticeTitle, content, contentIntent);
								m_Nm.notify(NOTIFY_DEFAULT_ID, notif);
							} catch (Throwable e) {
								_Logger.info(e.getMessage());
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Routes a stored push by type to the matching SNS save call. Types not listed here, such as
	 * reward or chat, are not saved by this method; chat is saved earlier in the poll loop.
	 */
	private void handlePushMsgList(PushMessage p) {
		if (p != null) {
			if (p.isMessageType(PushMessage.TYPE_GROUP_MESSAGE)) {
				m_SnsService.pushMsgToSystemMsg(p);
			} else if (p.isMessageType(PushMessage.TYPE_CONSULT_RELP)) {
				m_SnsService.pushMsgToConsultTalk(p);
			} else if (p.isMessageType(PushMessage.TYPE_FEEDBACK_RELPY)) {
				m_SnsService.pushMsgToSystemMsg(p);
			} else if (p.isMessageType(PushMessage.TYPE_RELPY_ACCEPT)) {
				m_SnsService.pushMsgToSystemMsg(p);
			} else if (p.isMessageType(PushMessage.TYPE_APPEAL_RELPY)) {
				m_SnsService.pushMsgToSystemMsg(p);
			} else if (p.isMessageType(PushMessage.TYPE_COMMENT_PRAISE)) {
				m_SnsService.pushMsgToSystemMsg(p);
			}
			else if (p.isMessageType(PushMessage.TYPE_ORDER_CHANGE)) {
				m_SnsService.pushOrderMsgToConsultTalk(p);
			}
			else if (p.isMessageType(PushMessage.TYPE_ORDER_TOKEN)) {
				m_SnsService.pushOrderTokenToConsultTalk(p);
			}
			else if (p.isMessageType(PushMessage.TYPE_GET_TICKET)) {
				m_SnsService.pushGetTicketMsgToConsultTalk(p);
			}
			else if (p.isMessageType(PushMessage.TYPE_CARRIER_REPLY)) {
				// If loadCarrierMsg returns null, the consult talk is kept but not linked to a
				// carrier or flushed here.
				ConsultTalk ct = m_SnsService.pushMsgToCarrierConsultTalk(p);
				Carrier carrier = m_CompanyService.loadCarrierMsg(p.getReference());
				if (carrier != null) {
					m_CompanyService.updateCarrierList(carrier.getPersistenceId().getId());
					carrier.markTimestamp();
					carrier.flush();
					ct.setCarrier(carrier);
					ct.markTimestamp();
					ct.flush();
				}
			}

		}

	}

	protected boolean hasLogin() {
		m_LoginUser = m_SystemService.getCurrentUser();
		// A system user counts as not logged in.
		return m_LoginUser != null && !m_LoginUser.isSystemUser();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// A null intent, which the system passes when it restarts the service, turns
			// always-connect off.
			m_AlwaysConnect = false;
		} else {
			// A missing extra defaults to true.
			m_AlwaysConnect = intent.getBooleanExtra("option", true);
		}
		// Only a start with no poll thread set creates one; other starts just update m_AlwaysConnect.
		if (m_PollThread == null) {
			m_PollThread = new Thread("PollThread") {

				public void run() {
					// The one-time sync runs only with network. Favourite route ids are joined
					// with ";" (ids 3 and 7 give "3;7;"), saved, announced with "updatelocad", and
					// then the thread sleeps five seconds.
					if (ActivityHelper.isNetworkAvailable(PushService.this)) {
						m_LoginUser = m_SystemService.getCurrentUser();
						// With no current user the thread ends here and clears m_PollThread, so a
						// later start in this instance creates a new one.
						if (m_LoginUser == null) {
							// Clearing the field lets a later start of this instance create a new
							// thread.
							m_PollThread = null;
							return;
						}
						User.initLogin(m_LoginUser, m_DataSource, m_SystemService);
						List<RouteGroup> rgs = m_LoginUser.getFavorRoutes();
						StringBuilder m_Sb = new StringBuilder();
						m_Sb.setLength(0);
						if (rgs != null && rgs.size() > 0) {
							for (RouteGroup rg : rgs) {
								if (rg != null) {
									m_Sb.append(rg.getPersistenceId().getId()).append(";");
									rg.markTimestamp();
									rg.flush();
								}
							}
						}
						SharedPreferences m_Sp = getSharedPreferences("share_value", MODE_PRIVATE);
						// commit writes synchronously, so the list is saved before the broadcast
						// below.
						m_Sp.edit().putString("cared_group_list", m_Sb.toString()).commit();
						m_Sb.setLength(0);
						sendBroadcast(new Intent("recive_allmsg").putExtra("updatelocad", true).setPackage(getPackageName()));
						SystemClock.sleep(5 * 1000);
					}
					// Loops until onDestroy sets m_IsDestroyed.
					while (!m_IsDestroyed) {

						m_LoginUser = m_SystemService.getCurrentUser();
						User.initLogin(m_LoginUser, m_DataSource, m_SystemService);

						long start = SystemClock.elapsedRealtime();
						List<PushMessage> list = m_SnsService.poll();

						// usedTime is how long the poll call took and decides the back-off below.
						long usedTime = SystemClock.elapsedRealtime() - start;

						Handler handler = m_Handler;
						// The handler is null after onDestroy, and a null list means nothing
						// arrived; both take the waiting path.
						if (handler == null || list == null) {
							// Nothing received: back off before the next poll
							int millis;
							// Example: a null result after 3 s waits 120000 ms; after 5 minutes
							// with always-connect it waits 1000 ms; without it, 120000 ms. A
							// non-null list, even an empty one, polls again at once.
							if (usedTime < LONG_POLL_INTERVAL) {
								millis = LONG_POLL_INTERVAL / 2;
							} else if (m_AlwaysConnect) {
								millis = 1000;
							} else {
								millis = LONG_POLL_INTERVAL / 2;
							}
							// Waits on the thread object's own monitor, so the wait ends after
							// millis unless the thread is interrupted.
							synchronized (this) {
								try {
									wait(millis);
								} catch (InterruptedException e) {
									Misc._Logger.error(e.getMessage());
								}
							}
						} else {
							// size includes null entries and selects the batch rule below.
							int size = list.size();
							for (PushMessage push : list) {
								if (push != null) {

									// Chat messages are saved with their author first. A message
									// by the current user stops here, so it is neither dispatched
									// nor notified.
									if (push.isMessageType(PushMessage.TYPE_CHAT_MESSAGE)) {
										ChatRecord cms = m_SnsService.pushMsgToChatRecord(push);
										User author = m_UserService.loadUserMsg(cms.getFrom());
										cms.setAuthor(author);
										cms.markTimestamp();
										cms.flush();
										User m_CurrUser = m_SystemService.getCurrentUser();
										if (m_CurrUser != null && m_CurrUser.isSameUser(author)) {
											continue;
										}
									}
									handlePushMsgList(push);
									// what stays 0, so the handler takes the notification branch.
									Message msg = new Message();
									msg.obj = push;
									// Batches of ten or more are stored but send no per-message
									// notifications: a batch of 12 gives none, only the two
									// broadcasts below.
									if (size < 10) {
										handler.sendMessage(msg);
									}
								}
							}
							// Sent after every non-null batch so the open screens reload.
							sendBroadcast(new Intent("recive_allmsg").setPackage(getPackageName()));
							sendBroadcast(new Intent("filter_mine_order").setPackage(getPackageName()));
						}
					}
				}
			};
			m_PollThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_IsDestroyed = true;
		// Clearing the handler makes the poll loop treat later results as empty and post no more
		// messages.
		m_Handler = null;
		unregisterReceiver(m_UploadReciver);
		if (m_WakeLock != null && m_WakeLock.isHeld()) {
			m_WakeLock.release();
		}
	}

	BroadcastReceiver m_UploadReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Another part of the app sends FILTER_SEE_MSG when messages have been viewed, which
			// resets the count.
			m_MsgNum = 0;
		}
	};

}
