package com.norsato.server;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 另一版本的订票页要的调用：两地之间的班次（CoachResultActivity）、返程班次（BackCoachActivity）、
 * 订单的退票情况（OrderOnlineRefundActivity、OrderRefundCauseActivity）、免票儿童说明的地址，
 * 以及加入线圈页（BossActivity）的附近线圈数。
 * 退票本身（orderRefund的两种形式）由TicketHandlers回答。
 * <p>
 * 班次由TicketHandlers从线路算出，这里再加上另一版本读的键：易退票、免票儿童、途经、站数、售票方式、
 * 订票电话和班次备注。两地用上车地、下车地的文字找线路的起、终点站（城市、站名或地址中有它）；
 * searchCoaches只答在线售票（sale_type 0）的线路，searchPayCoaches答其余的（电话订票、不可售），
 * 客户端在前者没有结果时才问后者。
 * <p>
 * 表（种子seed-booking.json）：booking_rules：线路的订票规则{route, easy_refund（支持易退票）,
 * free_child（可登记免票儿童）}，没有规则的线路都不支持；tips（与seed-ticket.json的同名表合并）中的
 * child_free、child_none：免票儿童说明，在TicketHandlers的/tips/上给出。
 * <p>
 * 退票情况按TicketHandlers的退票规则算：能否线上退票（线路可退、交易完成、未检票、发车前
 * REFUND_HOURS小时以上），易退票还要线路支持；两种退票的手续费都是票价的REFUND_FEE，与orderRefund收的相同。
 */
public class BookingHandlers {

	static void register(final Server server) {
		server.register("searchCoaches", search(true));
		server.register("searchPayCoaches", search(false));
		// 一个班次（远程标识）的线路的反向线路在某天的班次
		server.register("listReverseCoaches", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SystemHandlers.user(store, account);
				List<Mapped> ls = new ArrayList<Mapped>();
				synchronized (store) {
					JSONObject route = TicketHandlers.routeOf(store, TicketHandlers.remote(params.get("id").getString()));
					List<JSONObject> reverse = new ArrayList<JSONObject>();
					for (JSONObject r : store.table("routes")) {
						if (r.optString("start").equals(route.optString("end")) && r.optString("end").equals(route.optString("start"))) {
							reverse.add(r);
						}
					}
					for (Object[] c : departures(reverse, day(params.get("date").getDate()), null, null)) {
						ls.add(coach(store, me, (JSONObject) c[0], (Date) c[1]));
					}
				}
				return ls;
			}
		});
		server.register("refundSituation", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					return situation(store, TicketHandlers.mine(store, account, params.get("orderid").getString()));
				}
			}
		});
		// 免票儿童说明的地址：support为1时是可登记免票儿童的说明
		server.register("loadChildRuleLink", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				return "http://127.0.0.1:" + server.m_Http.getAddress().getPort() + "/tips/"
						+ (params.get("support").getInt() == 1 ? "child_free" : "child_none") + ".html";
			}
		});
		// 点（"经度,纬度"）所在城市（最近的车站的城市）起始的在线线圈数，即localChiefRoute列出的那些
		server.register("localChiefRoutesCount", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String city = SystemHandlers.nearestCity(store, params.get("point").getString());
				int n = 0;
				for (JSONObject g : SystemHandlers.online(store)) {
					n += g.optString("start").equals(city) ? 1 : 0;
				}
				return Integer.valueOf(n);
			}
		});
	}

	/**
	 * @param online
	 *            true：在线售票的线路；false：其余的线路
	 * @return 两地之间某天的班次，按发车时刻排，可限发车时段（时分），按页（pageNo从1起，pageSize不大于0时不分页）
	 */
	static Handler search(final boolean online) {
		return new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String start = params.get("start").getString(), dest = params.get("dest").getString();
				int pageNo = Math.max(1, params.get("pageNo").getInt()), pageSize = params.get("pageSize").getInt();
				JSONObject me = SystemHandlers.user(store, account);
				List<Mapped> ls = new ArrayList<Mapped>();
				synchronized (store) {
					List<JSONObject> routes = new ArrayList<JSONObject>();
					for (JSONObject r : store.table("routes")) {
						if ((r.optInt("sale_type") == 0) == online && at(store, r.optString("start"), start)
								&& at(store, r.optString("end"), dest)) {
							routes.add(r);
						}
					}
					List<Object[]> all = departures(routes, day(params.get("date").getDate()), params.get("beginTime").getDate(),
							params.get("endTime").getDate());
					int from = pageSize > 0 ? (pageNo - 1) * pageSize : 0;
					int to = pageSize > 0 ? Math.min(all.size(), from + pageSize) : all.size();
					for (int i = from; i < to; i++) {
						ls.add(coach(store, me, (JSONObject) all.get(i)[0], (Date) all.get(i)[1]));
					}
				}
				return ls;
			}
		};
	}

	/** @return 车站（远程标识）在这个地方：城市、站名或地址中有地名的每个词 */
	static boolean at(Store store, String station, String place) {
		JSONObject s = TrafficHandlers.find(store, "stations", station);
		return s != null && !Misc.isEmpty(place) && TrafficHandlers.matches(s, place);
	}

	static Calendar day(Date date) {
		Calendar day = Calendar.getInstance();
		day.setTime(date == null ? new Date() : date);
		return day;
	}

	/**
	 * @param begin
	 *            发车时段的开始（只看时分），null为不限
	 * @return 这些线路那天的发车{线路, 发车时间}，按发车时间排
	 */
	static List<Object[]> departures(List<JSONObject> routes, Calendar day, Date begin, Date end) {
		List<Object[]> ls = new ArrayList<Object[]>();
		for (JSONObject r : routes) {
			for (Date d : TrafficHandlers.departures(r, day)) {
				if ((begin == null || minutes(d) >= minutes(begin)) && (end == null || minutes(d) <= minutes(end))) {
					ls.add(new Object[] { r, d });
				}
			}
		}
		Collections.sort(ls, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				return ((Date) a[1]).compareTo((Date) b[1]);
			}
		});
		return ls;
	}

	static int minutes(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/** @return 线路的订票规则；没有时为空的 */
	static JSONObject rule(Store store, String route) {
		JSONObject r = SystemHandlers.find(store.table("booking_rules"), "route", route);
		return r == null ? new JSONObject() : r;
	}

	/**
	 * @return Coach记录：TicketHandlers的，加上另一版本读的键（起终点都是线路的起终点站，所以不是途经站）
	 */
	static Mapped coach(Store store, JSONObject me, JSONObject route, Date depart) {
		Mapped m = TicketHandlers.coach(store, me, route, depart);
		keys(store, route, m);
		return m;
	}

	/**
	 * 给线路的Coach记录加上另一版本读的键（TicketHandlers.coach的记录也可调用它）
	 */
	static void keys(Store store, JSONObject route, Mapped m) {
		JSONObject rule = rule(store, route.optString("id"));
		JSONArray stops = route.optJSONArray("stops");
		m.put("is_support_easy_refund", Variant.valueOf(rule.optInt("easy_refund")));
		m.put("is_free_child", Variant.valueOf(rule.optInt("free_child")));
		m.put("begin_is_through", Variant.valueOf(0));
		m.put("end_is_through", Variant.valueOf(0));
		m.put("throughnum", Variant.valueOf((stops == null ? 0 : stops.length()) + 1));
		m.put("sale_type", Variant.valueOf(route.optInt("sale_type")));
		m.put("book_phones", Variant.valueOf(TrafficHandlers.strings(route.optJSONArray("phones")), Metatype.ARRAY_STRING));
		m.put("special_msg", Variant.valueOf(route.optString("caption", null)));
	}

	/**
	 * @return RefundSituation记录（客户端读作TicketDetail）
	 */
	static Mapped situation(Store store, JSONObject o) throws Failure {
		boolean onlineRoute = true, easyRoute = true;
		double fee = 0;
		StringBuilder self = new StringBuilder();
		for (String leg : new String[] { "go", "back" }) {
			JSONObject l = o.optJSONObject(leg);
			if (l == null) {
				continue;
			}
			JSONObject route = TicketHandlers.routeOf(store, l.optString("coach"));
			onlineRoute &= route.optInt("refund") == 1;
			easyRoute &= rule(store, route.optString("id")).optInt("easy_refund") == 1;
			fee += TicketHandlers.price(store, l.optString("coach")) * l.optInt("count") * TicketHandlers.REFUND_FEE;
			JSONObject station = TrafficHandlers.find(store, "stations", route.optString("start"));
			self.append("<p>").append(route.optString("name")).append("：").append(TicketHandlers.fare(store, route).optString("refund_way"))
					.append("。自行退票请带上车票和取票人的身份证，到").append(station.optString("name")).append("（")
					.append(station.optString("address")).append("）售票窗口办理。</p>");
		}
		fee = Math.round(fee * 100) / 100.0;
		boolean inTime = TicketHandlers.refundRefusal(store, o) == null;
		String rule = "发车前" + TicketHandlers.REFUND_HOURS + "小时以上可申请，手续费为票价的"
				+ Math.round(TicketHandlers.REFUND_FEE * 100) + "%，退款按原支付方式退回。";
		RawMapped m = new RawMapped(Metadata.valueOf("RefundSituation"));
		m.put("can_apply_with_draw", Variant.valueOf(inTime ? 1 : 0));
		m.put("support_easy_refund", Variant.valueOf(easyRoute ? 1 : 0));
		m.put("support_online_refund", Variant.valueOf(onlineRoute ? 1 : 0));
		m.put("self_refund_desc", Variant.valueOf(self.toString()));
		m.put("onLine_refund_desc", Variant.valueOf("线上退票：" + rule));
		m.put("easy_refund_desc", Variant.valueOf(easyRoute ? "易退票：" + rule : ""));
		m.put("in_onlinerefund_time", Variant.valueOf(onlineRoute && inTime ? 1 : 0));
		m.put("in_easyrefund_time", Variant.valueOf(easyRoute && inTime ? 1 : 0));
		m.put("online_refund_poundage", Variant.valueOf(fee));
		m.put("easy_refund_poundage", Variant.valueOf(fee));
		return m;
	}
}
