package com.norsato.server;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的优惠和奖励：我的优惠券和可用张数、线圈奖励日志、意见反馈、活动规则的网页，以及运营方发的系统通知。
 * <p>
 * 表：
 * <ul>
 * <li>coupons、vouchers：优惠券和代金券余额，在seed-ticket.json（见TicketHandlers，代金券余额也由它的
 * getValidVoucher回答）；</li>
 * <li>rewards：线圈奖励（种子seed-promo.json）{id, owner（用户id）, type（RewardLog.TYPE_*的id）, operation,
 * route_group, rewards（奖励的各条）, reward_time, refrence（点开时打开的对象）}；</li>
 * <li>feedbacks：收到的意见反馈{account, content, log（附带日志的字节数）, time}；</li>
 * <li>tips：活动规则（name为"rules"）和系统通知（name为"notice-序号"）的网页，与购票须知同表，
 * 在本服务的/tips/name.html（TicketHandlers）。</li>
 * </ul>
 * 收到反馈时给反馈者排一条反馈回复（feedbackrelpy），运营方发通知（notice）时给每个用户排一条系统消息
 * （groupmessage，指向通知的网页）；应用的推送服务下一次poll取走（SystemHandlers）。
 */
public class PromoHandlers {
	/** 奖励日志每页的条数（RewardActivity的PAGESIZE） */
	static final int PAGE_SIZE = 15;
	/** 优惠券的状态：可用、待生效（Coupon.COUPON_STATUS_VALID、STATUS_PENDING） */
	static final int COUPON_VALID = 1, COUPON_PENDING = 5;
	/** 不再列给用户的优惠券状态：已回收、已作废、已过期 */
	static final int[] COUPON_GONE = { 3, 14, 15 };

	static void register(final Server server) {
		// 我的优惠券：自己的优惠券，连同用过的和锁定的；作废、回收和没用就过期的不列出，
		// 可用而未到生效时间的为待生效
		server.register("getValidCoupons", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String owner = UserHandlers.me(store, account).optString("id");
				Date now = new Date();
				List<Mapped> ls = new ArrayList<Mapped>();
				synchronized (store) {
					for (JSONObject c : store.table("coupons")) {
						int status = c.optInt("status");
						Date deadLine = Misc.parseDate(c.optString("dead_line", null));
						boolean used = status == 0 || status == 112;
						if (!owner.equals(c.optString("owner")) || gone(status) || (!used && deadLine != null && !deadLine.after(now))) {
							continue;
						}
						Mapped m = TicketHandlers.coupon(c);
						Date effect = Misc.parseDate(c.optString("effect", null));
						if (status == COUPON_VALID && effect != null && effect.after(now)) {
							m.put("status", Variant.valueOf(COUPON_PENDING));
						}
						ls.add(m);
					}
				}
				return ls;
			}
		});
		// 现在可用的优惠券张数
		server.register("getValidCouponCount", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String owner = UserHandlers.me(store, account).optString("id");
				int count = 0;
				synchronized (store) {
					for (JSONObject c : store.table("coupons")) {
						if (owner.equals(c.optString("owner")) && valid(c)) {
							count++;
						}
					}
				}
				return Integer.valueOf(count);
			}
		});
		// 线圈奖励：自己的，新的在前，第page页（从1起）
		server.register("loadRewardLogs", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String owner = UserHandlers.me(store, account).optString("id");
				int page = Math.max(1, params.get("page").getInt());
				List<JSONObject> mine = new ArrayList<JSONObject>();
				synchronized (store) {
					for (JSONObject r : store.table("rewards")) {
						if (owner.equals(r.optString("owner"))) {
							mine.add(r);
						}
					}
				}
				Collections.sort(mine, SystemHandlers.by("reward_time", true));
				List<Mapped> ls = new ArrayList<Mapped>();
				for (int i = (page - 1) * PAGE_SIZE; i < mine.size() && i < page * PAGE_SIZE; i++) {
					ls.add(rewardLog(mine.get(i)));
				}
				return ls;
			}
		});
		// 意见反馈：记下，客服的回复排给反馈者
		server.register("feedBack", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = UserHandlers.me(store, account);
				String content = params.get("content").getString();
				if (Misc.isEmpty(content) || content.trim().length() == 0) {
					throw new Failure(2, "反馈内容不能为空");
				}
				byte[] log = (byte[]) params.get("log").getObject();
				synchronized (store) {
					store.table("feedbacks").add(SystemHandlers.json("account", account, "content", content, "log",
							log == null ? 0 : log.length, "time", Misc.formatCompactGMT(new Date())));
					SystemHandlers.queue(store, me.optString("id"), "feedbackrelpy", "P", "你的反馈“" + content
							+ "”我们已经收到，感谢你对线圈的支持，我们会尽快处理~", null);
				}
				return null;
			}
		});
		server.register("loadRuleLink", TicketHandlers.tipsLink(server, "rules"));
	}

	/**
	 * 运营方发一条系统通知（测试以它代替运营方）：通知的网页放在/tips/下，给每个用户排一条指向它的系统消息。
	 */
	public static void notice(Server server, String title, String content) {
		Store store = server.m_Store;
		synchronized (store) {
			String name = UserHandlers.newId(store.table("tips"), "notice-");
			store.table("tips").add(SystemHandlers.json("id", name, "name", name, "title", title, "content", content));
			String link = "http://127.0.0.1:" + server.m_Http.getAddress().getPort() + "/tips/" + name + ".html";
			for (JSONObject u : store.table("users")) {
				SystemHandlers.queue(store, u.optString("id"), "groupmessage", "B", title, link);
			}
		}
	}

	/** @return 优惠券现在可用：可用状态、已生效、未过期 */
	static boolean valid(JSONObject c) {
		Date now = new Date();
		Date effect = Misc.parseDate(c.optString("effect", null));
		Date deadLine = Misc.parseDate(c.optString("dead_line", null));
		return c.optInt("status") == COUPON_VALID && (effect == null || !effect.after(now))
				&& (deadLine == null || deadLine.after(now));
	}

	static boolean gone(int status) {
		for (int s : COUPON_GONE) {
			if (s == status) {
				return true;
			}
		}
		return false;
	}

	/** @return RewardLog记录：MapperRewardLog读的全部字段 */
	static Mapped rewardLog(JSONObject r) {
		RawMapped m = new RawMapped(Metadata.valueOf("RewardLog"));
		m.put("id", Variant.valueOf(TrafficHandlers.id(r.optString("id"), "RewardLog")));
		m.put("operation", Variant.valueOf(r.optString("operation")));
		m.put("route_group", Variant.valueOf(r.optString("route_group")));
		m.put("rewards", Variant.valueOf(TrafficHandlers.strings(r.optJSONArray("rewards")), Metatype.ARRAY_STRING));
		m.put("reward_time", Variant.valueOf(Misc.parseDate(r.optString("reward_time"))));
		m.put("refrence", Variant.valueOf(r.optString("refrence", null)));
		m.put("type", Variant.valueOf(r.optInt("type")));
		return m;
	}
}
