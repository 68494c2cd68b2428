package com.norsato.server;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.util.Misc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班次、下单、支付、取消和订单，下单时的保险、优惠券、代金券和线粉优惠；退票、改签、预约取票，电子票页的取票须知图片，
 * 发车提醒时要的线圈和目的地天气。
 * <p>
 * 班次不存表，由线路（seed-traffic.json的routes）按日子和发车时刻算出：班次的远程标识是
 * "线路-yyyyMMddHHmm"（如r1-202501020830），Coach记录的id为"r1-202501020830@Coach@r1-202501020830"。
 * 余票 = 线路的座位数 - 已售（sold_seats）- 有效订单占的票；特价班次（offers）只卖特价票，余票是特价票的余数。
 * <p>
 * 表（种子seed-ticket.json，其后是应用发来的）：
 * <ul>
 * <li>fares：线路的售票规则{route, code（班次号前缀）, bus_type, entrance（检票口）, take_way, refund_way,
 * alter（可改签）, coupon, voucher（可用优惠券、代金券）, route_desc, reserve_hours（可预约取票的时段[开始整点, 最晚整点]，
 * 窗口取票的车站才有）}；没有规则的线路不能用优惠；</li>
 * <li>offers：特价{route, depart "HH:mm", price（特价）, seats（特价票数）, cash_fee（现场付的余款，可无）}；</li>
 * <li>sold_seats：已在别处售出的座位{route, depart, sold}；</li>
 * <li>insurances：保险{name（应用的保险类型名）, value（元/份）, on_sale}；</li>
 * <li>tips：购票须知、保险说明{name, title, content}，在本服务的/tips/name.html；</li>
 * <li>coupons：优惠券（Coupon的字段）{id, owner（用户id）, name, type, value, status（1可用、2锁定、0已用）,
 * scope, way_to_gain, present_date, dead_line, use_date, routes（只限这些线路，可无）}；</li>
 * <li>vouchers：代金券余额{owner, available, frozen（下单冻结）, pending（待生效）}；</li>
 * <li>orders：订单{id, owner, account, number, created, state, pay_time, insurance, total（票价和保险的总额）,
 * amount（应付）, voucher, present（线粉优惠）, coupons（用的优惠券id）, promo_msg, autojoin,
 * refund（退票{cause, easy, fee, amount（退款）, time}）, go/back：{coach, count, trans_id, passenger {name, mobile,
 * id_card}, insured [同前], tickets ["流水号|取票密码|座位号|票号|检票口|状态"], from_coach（改签前的班次）,
 * reserved（预约的取票时间）}}；</li>
 * <li>pictures（与seed-traffic.json的同名表合并）中kind为ticket的：取票须知图片{id, name, descr, from, to, picture}；</li>
 * <li>weather：目的地天气{city, forecast}。</li>
 * </ul>
 * 订单下单后等待支付（state 3）PAY_SECONDS秒，过时关闭（17）；支付由支付方通知本服务（paid），
 * 之后notifyPay回答已完成（7）的订单和车票。下单冻结代金券、锁定优惠券，取消和过期时退回，支付后用掉。
 * 退票后订单退款中（20），车票作废，用的代金券退回；改签换班次、重新出票，每程只能改一次。
 * <p>
 * 另外回答下单时选线圈用的loadGroupMsgList，并在同一个HTTP服务的/tips/上给出购票须知、保险说明的网页。
 */
public class TicketHandlers {
	/** 下单后可支付的秒数 */
	static final int PAY_SECONDS = 30 * 60;
	/** 占座的订单状态：等待付款、支付成功、完成中、交易完成、支付确认中 */
	static final int[] HOLDING = { 3, 4, 6, 7, 16 };
	static final int STATE_WAITING = 3, STATE_DONE = 7, STATE_CLOSED = 8, STATE_TIMEOUT = 17, STATE_REFUNDING = 20;
	/** 车票状态：已确认、已取消、已检票 */
	static final int TICKET_SOLD = 1, TICKET_CANCELED = 2, TICKET_CHECKED = 3;
	/** 退票：发车前几小时截止，手续费占票价的比例 */
	static final int REFUND_HOURS = 2;
	static final double REFUND_FEE = 0.1;
	/** 支付渠道：支付宝、银联、微信 */
	static final int PAY_ALIPAY = 42, PAY_UNION = 5, PAY_WECHAT = 93;

	static void register(final Server server) {
		// 一条线路（或两站之间的线路）某天的班次
		server.register("loadCoaches", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String route = params.get("routeId").getString();
				String start = params.get("start").getString();
				String dest = params.get("dest").getString();
				String carrier = params.get("carrier").getString();
				Calendar day = Calendar.getInstance();
				Date date = params.get("date").getDate();
				day.setTime(date == null ? new Date() : date);
				JSONObject me = SystemHandlers.user(store, account);
				List<Mapped> ls = new ArrayList<Mapped>();
				synchronized (store) {
					for (JSONObject r : store.table("routes")) {
						boolean matches = Misc.isEmpty(route) ? r.optString("start").equals(start)
								&& r.optString("end").equals(dest) : r.optString("id").equals(route);
						if (matches && (Misc.isEmpty(carrier) || carrier.equals(r.optString("carrier")))) {
							for (Date d : TrafficHandlers.departures(r, day)) {
								ls.add(coach(store, me, r, d));
							}
						}
					}
				}
				return ls;
			}
		});
		// 一个班次的最新信息（价格、余票）
		server.register("updateCoachMsg", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					return coach(store, SystemHandlers.user(store, account), params.get("id").getString());
				}
			}
		});
		server.register("isInsuranceOpen", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				int open = 0;
				for (JSONObject i : store.table("insurances")) {
					open |= i.optInt("on_sale");
				}
				return Integer.valueOf(open);
			}
		});
		server.register("loadInsuranceTipsLink", tipsLink(server, "insurance"));
		server.register("loadBuyTipsLink", tipsLink(server, "buy"));
		// 所选班次的优惠：线粉立减（非特价班次），能否用优惠券、代金券
		server.register("getPromo", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					List<JSONObject> legs = legs(store, params.get("gid").getString(), params.get("bid").getString());
					return promoRecord(promo(store, SystemHandlers.user(store, account), legs, params.get("count").getInt()));
				}
			}
		});
		// 可用于这次购票的优惠券：自己的、可用、在有效期内、没有限定线路或限定了所选线路之一
		server.register("getTradeValidCoupon", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String owner = UserHandlers.me(store, account).optString("id");
				List<Mapped> ls = new ArrayList<Mapped>();
				synchronized (store) {
					List<JSONObject> legs = legs(store, params.get("gid").getString(), params.get("bid").getString());
					for (JSONObject c : store.table("coupons")) {
						if (owner.equals(c.optString("owner")) && usable(c, legs)) {
							ls.add(coupon(c));
						}
					}
				}
				return ls;
			}
		});
		// 代金券余额："可用|冻结|待生效"
		server.register("getValidVoucher", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					JSONObject v = voucher(store, UserHandlers.me(store, account).optString("id"));
					return fee(v.optDouble("available")) + "|" + fee(v.optDouble("frozen")) + "|" + fee(v.optDouble("pending"));
				}
			}
		});
		server.register("createOrder", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = UserHandlers.me(store, account);
				synchronized (store) {
					return order(store, createOrder(store, me, account, params));
				}
			}
		});
		server.register("updateOrder", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					return order(store, mine(store, account, params.get("id").getString()));
				}
			}
		});
		// 客户端认为已支付后来查：回答订单现在的状态（支付方通知过才是已完成）
		server.register("notifyPay", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					return order(store, mine(store, account, params.get("oid").getString()));
				}
			}
		});
		// 支付单：按渠道给客户端的支付组件的数据
		server.register("orderPay", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					JSONObject o = mine(store, account, params.get("id").getString());
					if (o.optInt("state") != STATE_WAITING) {
						throw new Failure(2, "订单不是待支付状态");
					}
					return payForm(o, params.get("type").getInt());
				}
			}
		});
		server.register("orderCancel", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					JSONObject o = mine(store, account, params.get("id").getString());
					if (o.optInt("state") != STATE_WAITING) {
						throw new Failure(2, "订单已不能取消");
					}
					release(store, o, STATE_CLOSED);
				}
				return null;
			}
		});
		// 支付后自动加入线圈的结果："消息|优惠"，没有时为""
		server.register("autoJoinXqResult", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					return mine(store, account, params.get("orderid").getString()).optString("autojoin");
				}
			}
		});
		// 用户的订单，新的在前；isvalid为1时是有效的（占座的），为0时是无效的（关闭、过期、退票的）
		server.register("updateOrders", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String owner = UserHandlers.me(store, account).optString("id");
				boolean validOnly = params.get("isvalid").getInt() == 1;
				List<Mapped> ls = new ArrayList<Mapped>();
				synchronized (store) {
					List<JSONObject> orders = new ArrayList<JSONObject>(store.table("orders"));
					Collections.sort(orders, SystemHandlers.by("created", true));
					for (JSONObject o : orders) {
						expire(store, o);
						if (owner.equals(o.optString("owner")) && valid(o.optInt("state")) == validOnly) {
							ls.add(order(store, o));
						}
					}
				}
				return ls;
			}
		});
		// 按线圈的id（UniteId文本或远程标识）取线圈
		server.register("loadGroupMsgList", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				List<Mapped> ls = new ArrayList<Mapped>();
				String[] ids = params.get("ids").getIdArray();
				for (int i = 0; ids != null && i < ids.length; i++) {
					JSONObject g;
					synchronized (store) {
						g = SystemHandlers.find(store.table("groups"), "id", remote(ids[i]));
					}
					if (g != null) {
						ls.add(SystemHandlers.routeGroup(store, g));
					}
				}
				return ls;
			}
		});
		// 退票：应用的{id}，另一版本的{id, cause, poudage, iseasy}；手续费按本服务的规则算，客户端的poudage不用
		server.register("orderRefund", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					JSONObject o = mine(store, account, params.get("id").getString());
					String refusal = refundRefusal(store, o);
					if (refusal != null) {
						throw new Failure(2, refusal);
					}
					double fee = 0;
					for (String leg : new String[] { "go", "back" }) {
						JSONObject l = o.optJSONObject(leg);
						if (l != null) {
							fee += price(store, l.optString("coach")) * l.optInt("count") * REFUND_FEE;
							put(l, "tickets", withState(l.optJSONArray("tickets"), TICKET_CANCELED));
						}
					}
					fee = Math.round(fee * 100) / 100.0;
					put(o, "state", STATE_REFUNDING);
					put(o, "refund", SystemHandlers.json("cause", params.get("cause").getString(), "easy",
							params.get("iseasy").getInt(), "fee", fee, "amount", Math.max(0, sub(o.optDouble("amount"), fee)),
							"time", Misc.formatCompactGMT(new Date())));
					// 用掉的代金券退回余额
					JSONObject v = voucher(store, o.optString("owner"));
					put(v, "available", v.optDouble("available") + o.optDouble("voucher"));
				}
				return null;
			}
		});
		// 改签：oid的订单中交易号为transIds[i]的一程改为班次coachIds[i]（同起止站、票价不高于原班次、余票够），重新出票
		server.register("orderAlter", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String[] transIds = params.get("transIds").getIdArray();
				String[] coaches = params.get("coachIds").getIdArray();
				synchronized (store) {
					JSONObject o = mine(store, account, params.get("oid").getString());
					String refusal = alterRefusal(store, o);
					if (refusal != null) {
						throw new Failure(2, refusal);
					} else if (transIds == null || coaches == null || transIds.length == 0 || transIds.length != coaches.length) {
						throw new Failure(2, "请选择改签的班次");
					}
					List<JSONObject> legs = new ArrayList<JSONObject>();
					for (int i = 0; i < transIds.length; i++) {
						JSONObject l = leg(o, transIds[i]);
						String coach = remote(coaches[i]);
						JSONObject from = routeOf(store, l.optString("coach")), to = routeOf(store, coach);
						if (!from.optString("start").equals(to.optString("start")) || !from.optString("end").equals(to.optString("end"))) {
							throw new Failure(2, "只能改签为同一起止站的班次");
						} else if (to.optInt("sale_type") != 0 || !depart(coach).after(new Date())) {
							throw new Failure(2, "该班次不能购买");
						} else if (price(store, coach) > price(store, l.optString("coach"))) {
							throw new Failure(2, "改签班次的票价不能高于原班次");
						}
						int left = seatsLeft(store, coach, to);
						if (l.optInt("count") > left) {
							throw new Failure(2, left == 0 ? "该班次已售罄" : "余票不足，该班次仅剩" + left + "张");
						}
						legs.add(SystemHandlers.json("leg", l, "coach", coach));
					}
					for (JSONObject a : legs) {
						JSONObject l = a.optJSONObject("leg");
						put(l, "from_coach", l.optString("coach"));
						put(l, "coach", a.optString("coach"));
						put(l, "reserved", null);
						put(l, "tickets", tickets(store, o, l));
					}
				}
				return null;
			}
		});
		// 预约取票的可选范围：今天（今天已过最晚时段时为明天）到发车那天，每天线路车站的取票时段
		server.register("reservationParams", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					JSONObject o = mine(store, account, params.get("id").getString());
					JSONArray hours = reserveHours(store, o);
					Calendar begin = Calendar.getInstance();
					if (begin.get(Calendar.HOUR_OF_DAY) >= hours.optInt(1)) {
						begin.add(Calendar.DATE, 1);
					}
					Date last = depart(o.optJSONObject("go").optString("coach"));
					RawMapped m = new RawMapped(Metadata.valueOf("ReservationParams"));
					m.put("begin_date", Variant.valueOf(begin.getTime()));
					m.put("last_date", Variant.valueOf(last));
					m.put("begin_hour", Variant.valueOf(hours.optInt(0)));
					m.put("last_hour", Variant.valueOf(hours.optInt(1)));
					return m;
				}
			}
		});
		// 预约去程的取票时间：整点或半点，在取票时段内，现在之后、发车之前；答"success"
		server.register("ticketReservation", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				Date date = params.get("date").getDate();
				synchronized (store) {
					JSONObject o = mine(store, account, params.get("id").getString());
					JSONArray hours = reserveHours(store, o);
					JSONObject go = o.optJSONObject("go");
					Calendar c = Calendar.getInstance();
					c.setTime(date == null ? new Date(0) : date);
					int hm = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
					if (date == null || c.get(Calendar.MINUTE) % 30 != 0 || hm < hours.optInt(0) * 60
							|| hm > hours.optInt(1) * 60 + 30 || !date.after(new Date())) {
						throw new Failure(2, "请在可预约的时段内选择取票时间");
					} else if (!date.before(depart(go.optString("coach")))) {
						throw new Failure(2, "取票时间须在发车之前");
					}
					put(go, "reserved", Misc.formatCompactGMT(date));
				}
				return "success";
			}
		});
		// 电子票页上的取票须知图片：现在有效的那张（图片表中kind为ticket的），图片本身经download取
		server.register("loadTicketPic", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				Date now = new Date();
				synchronized (store) {
					for (JSONObject img : store.table("pictures")) {
						Date from = Misc.parseDate(img.optString("from", null)), to = Misc.parseDate(img.optString("to", null));
						if (img.optString("kind").equals("ticket") && (from == null || !from.after(now)) && (to == null || to.after(now))) {
							RawMapped m = new RawMapped(Metadata.valueOf("ImageInfo"));
							m.put("image_id", Variant.valueOf(img.optString("id")));
							m.put("resource_name", Variant.valueOf(img.optString("name")));
							m.put("image_descr", Variant.valueOf(img.optString("descr")));
							m.put("type", Variant.valueOf(img.optString("kind")));
							return m;
						}
					}
				}
				throw new Failure(2, "没有取票须知");
			}
		});
		// 发车提醒时：班次（远程标识）的线路的线圈，线路没有线圈时为null
		server.register("tryLoadingRouteGroup", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					JSONObject route = routeOf(store, remote(params.get("id").getString()));
					JSONObject g = SystemHandlers.find(store.table("groups"), "id", route.optString("group", null));
					return g == null ? null : SystemHandlers.routeGroup(store, g);
				}
			}
		});
		// 发车提醒时：目的地城市的天气预报（weather表）；没有时为""
		server.register("getDestWeather", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				synchronized (store) {
					JSONObject w = SystemHandlers.find(store.table("weather"), "city", params.get("city").getString());
					return w == null ? "" : w.optString("forecast");
				}
			}
		});
		server.m_Http.createContext("/tips/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					String name = ex.getRequestURI().getPath().substring("/tips/".length()).replace(".html", "");
					JSONObject t;
					synchronized (server.m_Store) {
						t = SystemHandlers.find(server.m_Store.table("tips"), "name", name);
					}
					if (t == null) {
						Server.answer(ex, 404, new byte[0]);
					} else {
						ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
						Server.answer(ex, 200, ("<html><head><meta charset=\"UTF-8\"><title>" + t.optString("title")
								+ "</title></head><body><h3>" + t.optString("title") + "</h3><p>" + t.optString("content")
								+ "</p></body></html>").getBytes("UTF-8"));
					}
				} finally {
					ex.close();
				}
			}
		});
	}

	/**
	 * 支付方通知订单已支付（测试以它代替支付方）：出票、用掉代金券和优惠券、订单交易完成；
	 * 线路有线圈而用户还不是线粉时自动加入线圈。
	 *
	 * @param order
	 *            订单的远程标识，如"o2"
	 */
	public static void paid(Store store, String order) throws Failure {
		synchronized (store) {
			JSONObject o = SystemHandlers.find(store.table("orders"), "id", remote(order));
			if (o == null || o.optInt("state") != STATE_WAITING) {
				throw new Failure(2, "订单不是待支付状态");
			}
			put(o, "state", STATE_DONE);
			put(o, "pay_time", Misc.formatCompactGMT(new Date()));
			JSONObject v = voucher(store, o.optString("owner"));
			put(v, "frozen", sub(v.optDouble("frozen"), o.optDouble("voucher")));
			for (JSONObject c : coupons(store, o)) {
				put(c, "status", 0);
				put(c, "use_date", o.optString("pay_time"));
			}
			StringBuilder joined = new StringBuilder();
			for (String leg : new String[] { "go", "back" }) {
				JSONObject l = o.optJSONObject(leg);
				if (l == null) {
					continue;
				}
				JSONObject route = routeOf(store, l.optString("coach"));
				put(l, "tickets", tickets(store, o, l));
				put(l, "trans_id", "T" + o.optString("number") + (leg.equals("go") ? "G" : "B"));
				JSONObject g = SystemHandlers.find(store.table("groups"), "id", route.optString("group", null));
				if (g != null && g.optInt("state") == 1 && !fan(store, o.optString("owner"), g.optString("id"))) {
					SnsHandlers.follow(store, SystemHandlers.find(store.table("users"), "id", o.optString("owner")),
							o.optString("account"), g);
					// 只说第一个加入的线圈
					if (joined.length() == 0) {
						joined.append("你已自动加入线圈“").append(g.optString("name")).append("”");
						if (route.has("fans_price")) {
							joined.append("|成为线粉后这条线路每张车票立减")
									.append(fee(route.optDouble("price") - route.optDouble("fans_price"))).append("元");
						}
					}
				}
			}
			put(o, "autojoin", joined.toString());
		}
	}

	/**
	 * @return 一程的车票（订单已占这一程班次的座位时调用）："订单号|取票密码|座位号|票号|检票口|1"，座位号接着班次已占的座位
	 */
	static JSONArray tickets(Store store, JSONObject o, JSONObject l) throws Failure {
		JSONObject route = routeOf(store, l.optString("coach"));
		String seat = fare(store, route).optString("code") + time(l.optString("coach"));
		int first = route.optInt("seats") - seatsLeft(store, l.optString("coach"), route) - l.optInt("count") + 1;
		JSONArray tickets = new JSONArray();
		for (int i = 0; i < l.optInt("count"); i++) {
			int n = first + i;
			tickets.put(o.optString("number") + "|" + (100000 + UserHandlers.RANDOM.nextInt(900000)) + "|" + n + "|" + seat + "-"
					+ n + "|" + fare(store, route).optString("entrance") + "|" + TICKET_SOLD);
		}
		return tickets;
	}

	/** @return 车票都改为这个状态 */
	public static JSONArray withState(JSONArray tickets, int state) {
		JSONArray a = new JSONArray();
		for (int i = 0; tickets != null && i < tickets.length(); i++) {
			String t = tickets.optString(i);
			a.put(t.substring(0, t.lastIndexOf('|') + 1) + state);
		}
		return a;
	}

	/** @return 有车票已是这个状态 */
	static boolean anyTicket(JSONObject l, int state) {
		JSONArray tickets = l.optJSONArray("tickets");
		for (int i = 0; tickets != null && i < tickets.length(); i++) {
			if (tickets.optString(i).endsWith("|" + state)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 订单不能退票的原因；能退时为null。交易完成、每一程的线路可在线退票、发车前REFUND_HOURS小时以上、没有已检票的车票
	 */
	static String refundRefusal(Store store, JSONObject o) throws Failure {
		if (o.optInt("state") != STATE_DONE) {
			return "订单不能退票";
		}
		for (String leg : new String[] { "go", "back" }) {
			JSONObject l = o.optJSONObject(leg);
			if (l == null) {
				continue;
			} else if (routeOf(store, l.optString("coach")).optInt("refund") != 1) {
				return "该班次不支持在线退票";
			} else if (anyTicket(l, TICKET_CHECKED)) {
				return "车票已检票，不能退票";
			} else if (depart(l.optString("coach")).getTime() - System.currentTimeMillis() < REFUND_HOURS * 3600 * 1000L) {
				return "发车前" + REFUND_HOURS + "小时内不能退票";
			}
		}
		return null;
	}

	/**
	 * @return 订单不能改签的原因；能改时为null。交易完成、每一程的线路可改签、没改签过、未发车、没有已检票的车票
	 */
	static String alterRefusal(Store store, JSONObject o) throws Failure {
		if (o.optInt("state") != STATE_DONE) {
			return "订单不能改签";
		}
		for (String leg : new String[] { "go", "back" }) {
			JSONObject l = o.optJSONObject(leg);
			if (l == null) {
				continue;
			} else if (fare(store, routeOf(store, l.optString("coach"))).optInt("alter") != 1) {
				return "该班次不能改签";
			} else if (l.has("from_coach")) {
				return "车票只能改签一次";
			} else if (anyTicket(l, TICKET_CHECKED) || !depart(l.optString("coach")).after(new Date())) {
				return "车票已检票或班次已发车，不能改签";
			}
		}
		return null;
	}

	/**
	 * @return 去程可预约取票的时段[开始的整点, 最晚的整点]（线路售票规则的reserve_hours）；交易完成、未发车的订单才有
	 */
	static JSONArray reserveHours(Store store, JSONObject o) throws Failure {
		JSONObject go = o.optJSONObject("go");
		JSONArray hours = go == null ? null : fare(store, routeOf(store, go.optString("coach"))).optJSONArray("reserve_hours");
		if (hours == null || o.optInt("state") != STATE_DONE || !depart(go.optString("coach")).after(new Date())) {
			throw new Failure(2, "该订单不能预约取票");
		}
		return hours;
	}

	/** @return 订单中交易号为transId的一程 */
	static JSONObject leg(JSONObject o, String transId) throws Failure {
		for (String leg : new String[] { "go", "back" }) {
			JSONObject l = o.optJSONObject(leg);
			if (l != null && l.optString("trans_id").equals(transId)) {
				return l;
			}
		}
		throw new Failure(2, "没有这张车票");
	}

	/** @return 班次（远程标识）的票价：特价班次为特价 */
	static double price(Store store, String coach) throws Failure {
		JSONObject offer = offer(store, coach);
		return offer == null ? routeOf(store, coach).optDouble("price") : offer.optDouble("price");
	}

	static Handler tipsLink(final Server server, final String name) {
		return new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				return "http://127.0.0.1:" + server.m_Http.getAddress().getPort() + "/tips/" + name + ".html";
			}
		};
	}

	/**
	 * 下单：检查班次、取票人、余票、优惠券和代金券，算出金额，冻结代金券、锁定优惠券，订单等待支付。
	 */
	static JSONObject createOrder(Store store, JSONObject me, String account, Mapped params) throws Failure {
		String owner = me.optString("id");
		List<JSONObject> legs = legs(store, params.get("goCoach").getString(), params.get("backCoach").getString());
		if (legs.isEmpty()) {
			throw new Failure(2, "请选择班次");
		}
		String[] counts = { "goCount", "backCount" }, passengers = { "goPassenger", "backPassenger" },
				insured = { "goInsrances", "backInsrances" }, names = { "go", "back" };
		JSONObject o = SystemHandlers.json("id", UserHandlers.newId(store.table("orders"), "o"), "owner", owner, "account",
				account, "created", Misc.formatCompactGMT(new Date()), "state", STATE_WAITING);
		put(o, "number", new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date())
				+ String.format(Locale.ROOT, "%05d", store.table("orders").size() + 1));
		JSONObject insurance = SystemHandlers.find(store.table("insurances"), "name", params.get("insurancetype").getString());
		double tickets = 0, total = 0, premium = 0;
		for (int i = 0; i < legs.size(); i++) {
			JSONObject route = routeOf(store, legs.get(i).optString("id"));
			JSONObject coach = legs.get(i);
			int count = params.get(counts[i]).getInt();
			JSONObject passenger = person(params.get(passengers[i]).getString());
			if (route.optInt("sale_type") != 0 || !depart(coach.optString("id")).after(new Date())) {
				throw new Failure(2, "该班次不能购买");
			} else if (passenger == null) {
				throw new Failure(2, "请填写取票人信息");
			} else if (count < 1) {
				throw new Failure(2, "请填写购票数量");
			}
			int left = seatsLeft(store, coach.optString("id"), route);
			if (count > left) {
				throw new Failure(2, left == 0 ? "该班次已售罄" : "余票不足，该班次仅剩" + left + "张");
			}
			JSONArray people = new JSONArray();
			String[] ins = params.get(insured[i]).getIdArray();
			for (int j = 0; insurance != null && ins != null && j < ins.length; j++) {
				if (person(ins[j]) == null) {
					throw new Failure(2, "请填写被保险人的姓名和身份证号");
				}
				people.put(person(ins[j]));
			}
			JSONObject offer = offer(store, coach.optString("id"));
			double price = offer == null ? route.optDouble("price") : offer.optDouble("price");
			double cash = offer == null ? 0 : offer.optDouble("cash_fee", 0);
			tickets += (price - cash) * count;
			total += price * count;
			premium += people.length() * (insurance == null ? 0 : insurance.optInt("value"));
			put(o, names[i], SystemHandlers.json("coach", coach.optString("id"), "count", count, "passenger", passenger,
					"insured", people));
		}
		Promo promo = promo(store, me, legs, params.get(counts[0]).getInt());
		double voucher = Math.max(0, params.get("voucher").getDouble());
		JSONObject balance = voucher(store, owner);
		if (voucher > 0 && !promo.voucher) {
			throw new Failure(2, "该班次不可使用代金券");
		} else if (voucher > balance.optDouble("available")) {
			throw new Failure(2, "代金券余额不足");
		} else if (voucher > sub(tickets, promo.present)) {
			throw new Failure(2, "使用的代金券金额不能超过车票的支付总额");
		}
		double coupons = 0;
		JSONArray used = new JSONArray();
		String[] ids = params.get("rebateCoupons").getIdArray();
		for (int i = 0; ids != null && i < ids.length; i++) {
			JSONObject c = SystemHandlers.find(store.table("coupons"), "id", ids[i]);
			if (c == null || !owner.equals(c.optString("owner")) || !promo.coupon || !usable(c, legs)) {
				throw new Failure(2, "优惠券不可用");
			}
			coupons += c.optDouble("value");
			used.put(ids[i]);
		}
		// 优惠只抵车票（超出的不找零），保险照付
		double amount = Math.max(0, sub(sub(sub(tickets, promo.present), voucher), coupons)) + premium;
		put(o, "insurance", insurance == null || premium == 0 ? null : insurance.optString("name"));
		put(o, "total", total + premium);
		put(o, "amount", amount);
		put(o, "voucher", voucher);
		put(o, "present", promo.present);
		put(o, "promo_msg", promo.applied);
		put(o, "coupons", used);
		put(balance, "available", sub(balance.optDouble("available"), voucher));
		put(balance, "frozen", balance.optDouble("frozen") + voucher);
		for (JSONObject c : coupons(store, o)) {
			put(c, "status", 2);
		}
		store.table("orders").add(o);
		return o;
	}

	/**
	 * 订单不再等待支付（取消或过期）：退回冻结的代金券和锁定的优惠券。
	 */
	static void release(Store store, JSONObject o, int state) {
		put(o, "state", state);
		JSONObject v = voucher(store, o.optString("owner"));
		put(v, "frozen", sub(v.optDouble("frozen"), o.optDouble("voucher")));
		put(v, "available", v.optDouble("available") + o.optDouble("voucher"));
		for (JSONObject c : coupons(store, o)) {
			put(c, "status", 1);
		}
	}

	/** 等待支付过时的订单关闭 */
	static void expire(Store store, JSONObject o) {
		if (o.optInt("state") == STATE_WAITING && payLeft(o) <= 0) {
			release(store, o, STATE_TIMEOUT);
		}
	}

	static int payLeft(JSONObject o) {
		return PAY_SECONDS - (int) ((System.currentTimeMillis() - Misc.parseDate(o.optString("created")).getTime()) / 1000);
	}

	/**
	 * @return 调用者的订单（id为远程标识或UniteId文本），已过时的先关闭
	 */
	static JSONObject mine(Store store, String account, String id) throws Failure {
		JSONObject o = SystemHandlers.find(store.table("orders"), "id", remote(id));
		if (o == null || !o.optString("owner").equals(UserHandlers.me(store, account).optString("id"))) {
			throw new Failure(2, "没有这个订单");
		}
		expire(store, o);
		return o;
	}

	/**
	 * @return 班次（远程标识，可为空）对应的班次行{id, route}，去程在前；没有这个班次时失败
	 */
	static List<JSONObject> legs(Store store, String go, String back) throws Failure {
		List<JSONObject> legs = new ArrayList<JSONObject>();
		for (String id : new String[] { go, back }) {
			if (!Misc.isEmpty(id)) {
				routeOf(store, remote(id));
				legs.add(SystemHandlers.json("id", remote(id)));
			}
		}
		return legs;
	}

	/** 线粉优惠和可用的优惠 */
	static class Promo {
		double present;
		/** 所有线粉立减的说明，applied为用户得到的那些 */
		String caption = "", applied = "";
		boolean coupon = true, voucher = true;
	}

	/**
	 * @return 所选班次每张票的线粉立减（用户是线圈的线粉、非特价班次）和能否用优惠券、代金券（每条线路都允许、
	 *         都不是特价班次才行）
	 */
	static Promo promo(Store store, JSONObject me, List<JSONObject> legs, int count) throws Failure {
		Promo p = new Promo();
		p.coupon = p.voucher = !legs.isEmpty();
		StringBuilder caption = new StringBuilder(), applied = new StringBuilder();
		for (JSONObject leg : legs) {
			JSONObject route = routeOf(store, leg.optString("id"));
			JSONObject fare = fare(store, route);
			boolean tejia = offer(store, leg.optString("id")) != null;
			p.coupon &= fare.optInt("coupon") == 1 && !tejia;
			p.voucher &= fare.optInt("voucher") == 1 && !tejia;
			double cut = route.has("fans_price") && !tejia ? route.optDouble("price") - route.optDouble("fans_price") : 0;
			if (cut > 0) {
				boolean fan = me != null && fan(store, me.optString("id"), route.optString("group"));
				if (fan) {
					p.present += cut * Math.max(count, 1);
					applied.append(applied.length() == 0 ? "" : "\n").append("线粉立减").append(fee(cut)).append("元/张");
				}
				caption.append(caption.length() == 0 ? "" : "\n").append(fan ? "线粉立减" : "成为线粉可立减").append(fee(cut))
						.append("元/张");
			}
		}
		p.caption = caption.toString();
		p.applied = applied.toString();
		return p;
	}

	static Mapped promoRecord(Promo p) {
		RawMapped m = new RawMapped(Metadata.valueOf("Promo"));
		m.put("id", Variant.valueOf(p.present > 0 ? "fans" : ""));
		m.put("can_use_coupon", Variant.valueOf(p.coupon ? 1 : 0));
		m.put("can_use_voucher", Variant.valueOf(p.voucher ? 1 : 0));
		m.put("caption", Variant.valueOf(p.caption));
		m.put("present_amount", Variant.valueOf(p.present));
		return m;
	}

	/**
	 * @return 用户（用户id）是线圈的线粉
	 */
	static boolean fan(Store store, String userId, String group) {
		for (JSONObject g : SystemHandlers.followed(store, userId)) {
			if (g.optString("id").equals(group)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 优惠券现在可用于这些班次：可用（status 1）、已生效未过期、没有限定线路或限定了其中一条
	 */
	static boolean usable(JSONObject c, List<JSONObject> legs) {
		Date now = new Date();
		Date effect = Misc.parseDate(c.optString("effect", null));
		Date deadLine = Misc.parseDate(c.optString("dead_line", null));
		JSONArray routes = c.optJSONArray("routes");
		boolean route = routes == null;
		for (int i = 0; routes != null && i < routes.length(); i++) {
			for (JSONObject leg : legs) {
				route |= routeId(leg.optString("id")).equals(routes.optString(i));
			}
		}
		return c.optInt("status") == 1 && (effect == null || !effect.after(now)) && (deadLine == null || deadLine.after(now))
				&& route;
	}

	/** @return Coupon记录：MapperCoupon读的全部字段 */
	static Mapped coupon(JSONObject c) {
		RawMapped m = new RawMapped(Metadata.valueOf("Coupon"));
		m.put("id", Variant.valueOf(c.optString("id")));
		m.put("name", Variant.valueOf(c.optString("name")));
		m.put("type", Variant.valueOf(c.optInt("type")));
		m.put("value", Variant.valueOf(c.optDouble("value")));
		m.put("scope", Variant.valueOf(c.optString("scope")));
		m.put("status", Variant.valueOf(c.optInt("status")));
		m.put("way_to_gain", Variant.valueOf(c.optString("way_to_gain")));
		for (String date : new String[] { "dead_line", "present_date", "effect", "use_date" }) {
			m.put(date, Variant.valueOf(Misc.parseDate(c.optString(date, null))));
		}
		return m;
	}

	/** @return 用户的代金券余额行（没有时新建一行） */
	static JSONObject voucher(Store store, String owner) {
		JSONObject v = SystemHandlers.find(store.table("vouchers"), "owner", owner);
		if (v == null) {
			v = SystemHandlers.json("owner", owner, "available", 0.0, "frozen", 0.0, "pending", 0.0);
			store.table("vouchers").add(v);
		}
		return v;
	}

	/** @return 订单用的优惠券行 */
	static List<JSONObject> coupons(Store store, JSONObject o) {
		List<JSONObject> ls = new ArrayList<JSONObject>();
		JSONArray ids = o.optJSONArray("coupons");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject c = SystemHandlers.find(store.table("coupons"), "id", ids.optString(i));
			if (c != null) {
				ls.add(c);
			}
		}
		return ls;
	}

	/**
	 * @return 班次（远程标识）的线路；没有这个班次时失败
	 */
	static JSONObject routeOf(Store store, String coach) throws Failure {
		JSONObject r = SystemHandlers.find(store.table("routes"), "id", routeId(coach));
		if (r == null || depart(coach) == null) {
			throw new Failure(2, "没有这个班次");
		}
		return r;
	}

	/** @return 班次远程标识中的线路：最后一个'-'之前 */
	static String routeId(String coach) {
		int dash = coach.lastIndexOf('-');
		return dash < 0 ? "" : coach.substring(0, dash);
	}

	/** @return 班次的发车时间；不是班次标识时为null */
	static Date depart(String coach) {
		try {
			return new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT).parse(coach.substring(coach.lastIndexOf('-') + 1));
		} catch (ParseException e) {
			return null;
		}
	}

	/** @return 班次的发车时刻"HHmm" */
	static String time(String coach) {
		return coach.substring(coach.length() - 4);
	}

	/** @return UniteId文本的远程标识；不是UniteId文本时原样 */
	static String remote(String id) {
		String[] parts = Misc.toString(id).split("@");
		return parts.length == 3 ? parts[2] : Misc.toString(id);
	}

	static JSONObject fare(Store store, JSONObject route) {
		JSONObject f = SystemHandlers.find(store.table("fares"), "route", route.optString("id"));
		return f == null ? new JSONObject() : f;
	}

	/** @return 班次的特价；不是特价班次时为null */
	static JSONObject offer(Store store, String coach) {
		String hm = time(coach).substring(0, 2) + ":" + time(coach).substring(2);
		for (JSONObject f : store.table("offers")) {
			if (f.optString("route").equals(routeId(coach)) && f.optString("depart").equals(hm)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * @return 班次的余票：座位数（特价班次为特价票数）减去已售和有效订单占的票，不小于0
	 */
	static int seatsLeft(Store store, String coach, JSONObject route) {
		JSONObject offer = offer(store, coach);
		int seats = offer == null ? route.optInt("seats") : offer.optInt("seats");
		String hm = time(coach).substring(0, 2) + ":" + time(coach).substring(2);
		for (JSONObject s : store.table("sold_seats")) {
			if (s.optString("route").equals(route.optString("id")) && s.optString("depart").equals(hm)) {
				seats -= s.optInt("sold");
			}
		}
		for (JSONObject o : store.table("orders")) {
			for (String leg : new String[] { "go", "back" }) {
				JSONObject l = o.optJSONObject(leg);
				if (l != null && l.optString("coach").equals(coach) && valid(o.optInt("state"))) {
					seats -= l.optInt("count");
				}
			}
		}
		return Math.max(0, seats);
	}

	/** @return 占座（有效）的订单状态 */
	static boolean valid(int state) {
		for (int s : HOLDING) {
			if (s == state) {
				return true;
			}
		}
		return false;
	}

	static Mapped coach(Store store, JSONObject me, String id) throws Failure {
		JSONObject route = routeOf(store, remote(id));
		return coach(store, me, route, depart(remote(id)));
	}

	/**
	 * @return Coach记录：MapperCoach读的全部字段，起止站嵌入
	 */
	static Mapped coach(Store store, JSONObject me, JSONObject route, Date depart) {
		String id = route.optString("id") + "-" + new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT).format(depart);
		JSONObject fare = fare(store, route);
		JSONObject offer = offer(store, id);
		double price = offer == null ? route.optDouble("price") : offer.optDouble("price");
		double cash = offer == null ? 0 : offer.optDouble("cash_fee", 0);
		boolean fan = me != null && fan(store, me.optString("id"), route.optString("group"));
		int left = seatsLeft(store, id, route);
		String fansCut = route.has("fans_price") ? fee(route.optDouble("price") - route.optDouble("fans_price")) : null;
		RawMapped m = new RawMapped(Metadata.valueOf("Coach"));
		m.put("id", Variant.valueOf(TrafficHandlers.id(id, "Coach")));
		m.put("coach_name", Variant.valueOf(route.optString("name")));
		m.put("coach_title", Variant.valueOf(route.optString("name")));
		m.put("coach_number", Variant.valueOf(fare.optString("code") + time(id)));
		m.put("route", Variant.valueOf(TrafficHandlers.id(route.optString("id"), "Route")));
		m.put("depart_time", Variant.valueOf(depart));
		m.put("full_price", Variant.valueOf(price));
		// 特价班次在线付订金（特价减现场付的余款）
		m.put("sale_price", Variant.valueOf(price - cash));
		m.put("cash_fee", Variant.valueOf(cash));
		m.put("favour_price", Variant.valueOf(offer == null ? 0.0 : price));
		m.put("is_tejia", Variant.valueOf(offer == null ? 0 : 1));
		m.put("fans_price", Variant.valueOf(offer == null ? route.optDouble("fans_price", 0) : 0.0));
		m.put("xq_voucher", Variant.valueOf(route.optDouble("xq_voucher", 0)));
		m.put("promo_voucher", Variant.valueOf(0.0));
		m.put("voucher_msg", Variant.valueOf(offer == null && fansCut != null ? "线粉立减" + fansCut + "元" : ""));
		m.put("state", Variant.valueOf(1));
		m.put("remainder", Variant.valueOf(0));
		m.put("remainderticket", Variant.valueOf(left));
		m.put("remain_number", Variant.valueOf(left));
		m.put("can_buy", Variant.valueOf(route.optInt("sale_type") == 0 ? 1 : 0));
		m.put("bus_type", Variant.valueOf(fare.optString("bus_type")));
		m.put("get_ticket_way", Variant.valueOf(fare.optString("take_way")));
		m.put("refound_way", Variant.valueOf(fare.optString("refund_way")));
		m.put("flow_depart", Variant.valueOf(""));
		m.put("start", Variant.valueOf(TrafficHandlers.stationInRoute(store, route.optString("start"), null), Metatype.MAPPED));
		m.put("end", Variant.valueOf(TrafficHandlers.stationInRoute(store, route.optString("end"), null), Metatype.MAPPED));
		m.put("mileage", Variant.valueOf(route.optInt("mileage")));
		m.put("time_cost", Variant.valueOf(route.optInt("time")));
		m.put("has_reputation", Variant.valueOf(route.optString("reputation").length() > 0 ? 1 : 0));
		boolean reverse = false;
		for (JSONObject r : store.table("routes")) {
			reverse |= r.optString("start").equals(route.optString("end")) && r.optString("end").equals(route.optString("start"));
		}
		m.put("has_reverse", Variant.valueOf(reverse ? 1 : 0));
		m.put("is_mutil", Variant.valueOf(0));
		m.put("is_fans", Variant.valueOf(fan ? 1 : 0));
		m.put("is_follow", Variant.valueOf(fan ? 1 : 0));
		m.put("xianquan", Variant.valueOf(route.has("group") ? TrafficHandlers.id(route.optString("group"), "RouteGroup") : null));
		m.put("route_desc", Variant.valueOf(fare.optString("route_desc", null)));
		m.put("iscanrefund", Variant.valueOf(route.optInt("refund")));
		m.put("iscanalterticket", Variant.valueOf(fare.optInt("alter")));
		m.put("mincost", Variant.valueOf((int) price));
		BookingHandlers.keys(store, route, m);
		return m;
	}

	/**
	 * @return Order记录：MapperOrder读的全部字段；班次嵌入，取票人和被保险人为"姓名|手机号|身份证号"
	 */
	static Mapped order(Store store, JSONObject o) throws Failure {
		RawMapped m = new RawMapped(Metadata.valueOf("Order"));
		int state = o.optInt("state");
		boolean done = state == STATE_DONE;
		JSONObject me = SystemHandlers.find(store.table("users"), "id", o.optString("owner"));
		m.put("id", Variant.valueOf(TrafficHandlers.id(o.optString("id"), "Order")));
		m.put("order_number", Variant.valueOf(o.optString("number")));
		m.put("create_time", Variant.valueOf(Misc.parseDate(o.optString("created"))));
		m.put("pay_time", Variant.valueOf(Misc.parseDate(o.optString("pay_time", null))));
		m.put("remaind_pay_time", Variant.valueOf(state == STATE_WAITING ? Math.max(0, payLeft(o)) : 0));
		m.put("state", Variant.valueOf(state));
		m.put("type", Variant.valueOf(0));
		m.put("user", Variant.valueOf(o.optString("owner")));
		m.put("order_amount", Variant.valueOf(o.optDouble("total")));
		m.put("user_amount", Variant.valueOf(o.optDouble("amount")));
		m.put("has_insurance", Variant.valueOf(o.isNull("insurance") ? 0 : 1));
		m.put("is_zero_stock", Variant.valueOf(0));
		JSONObject go = o.optJSONObject("go");
		boolean reservable = done && go != null && fare(store, routeOf(store, go.optString("coach"))).has("reserve_hours");
		m.put("can_reservate", Variant.valueOf(reservable ? 1 : 0));
		m.put("reservate_time", Variant.valueOf(Misc.parseDate(go == null ? null : go.optString("reserved", null))));
		m.put("promo_state", Variant.valueOf(o.optDouble("present") > 0 ? 1 : -1));
		m.put("promo_msg", Variant.valueOf(o.optString("promo_msg")));
		StringBuilder detail = new StringBuilder();
		String[][] keys = { { "go", "go_coach", "go_count", "go_passenger", "go_insurances", "go_tickets", "go_trans_id",
				"go_tk_msg", "go_rf_msg" }, { "back", "back_coach", "back_count", "back_passenger", "back_insurances",
				"back_tickets", "back_trans_id", "bk_tk_msg", "bk_rf_msg" } };
		for (String[] k : keys) {
			JSONObject l = o.optJSONObject(k[0]);
			if (l == null) {
				m.put(k[1], Variant.valueOf(null, Metatype.MAPPED));
				continue;
			}
			String coach = l.optString("coach");
			JSONObject route = routeOf(store, coach);
			JSONObject fare = fare(store, route);
			m.put(k[1], Variant.valueOf(coach(store, me, coach), Metatype.MAPPED));
			m.put(k[2], Variant.valueOf(l.optInt("count")));
			m.put(k[3], Variant.valueOf(person(l.optJSONObject("passenger"))));
			JSONArray insured = l.optJSONArray("insured");
			String[] people = new String[insured == null ? 0 : insured.length()];
			for (int i = 0; i < people.length; i++) {
				people[i] = person(insured.optJSONObject(i));
			}
			m.put(k[4], Variant.valueOf(people, Metatype.ARRAY_ID));
			m.put(k[5], Variant.valueOf(TrafficHandlers.strings(l.optJSONArray("tickets")), Metatype.ARRAY_ID));
			m.put(k[6], Variant.valueOf(l.optString("trans_id", null)));
			m.put(k[7], Variant.valueOf(fare.optString("take_way")));
			m.put(k[8], Variant.valueOf(fare.optString("refund_way")));
			Date depart = depart(coach);
			detail.append(detail.length() == 0 ? "" : "\n").append(k[0].equals("go") ? "" : "返程：").append(route.optString("name"))
					.append(" ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(depart)).append(" x")
					.append(l.optInt("count")).append("张");
		}
		m.put("can_refund", Variant.valueOf(refundRefusal(store, o) == null ? 1 : 0));
		m.put("can_alter", Variant.valueOf(alterRefusal(store, o) == null ? 1 : 0));
		if (!o.isNull("insurance")) {
			detail.append("\n保险：").append(SystemHandlers.find(store.table("insurances"), "name", o.optString("insurance"))
					.optInt("value")).append("元/份");
		}
		if (o.optDouble("present") > 0) {
			detail.append("\n线粉优惠：-").append(fee(o.optDouble("present"))).append("元");
		}
		if (o.optDouble("voucher") > 0) {
			detail.append("\n代金券：-").append(fee(o.optDouble("voucher"))).append("元");
		}
		for (JSONObject c : coupons(store, o)) {
			detail.append("\n优惠券：-").append(fee(c.optDouble("value"))).append("元");
		}
		JSONObject refund = o.optJSONObject("refund");
		if (refund != null) {
			detail.append("\n退票手续费：").append(fee(refund.optDouble("fee"))).append("元，退款")
					.append(fee(refund.optDouble("amount"))).append("元");
		}
		m.put("detial_list", Variant.valueOf(detail.toString()));
		return m;
	}

	/**
	 * @return PayForm记录：支付宝（42）为订单串，银联（5）为交易流水号，微信（93）为调起支付的JSON
	 */
	static Mapped payForm(JSONObject o, int type) throws Failure {
		String number = o.optString("number");
		String amount = fee(o.optDouble("amount"));
		String data;
		if (type == PAY_ALIPAY) {
			data = "out_trade_no=\"" + number + "\"&subject=\"车票\"&total_fee=\"" + amount + "\"";
		} else if (type == PAY_UNION) {
			data = "tn" + number;
		} else if (type == PAY_WECHAT) {
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			data = SystemHandlers.json("appid", "wx-stand-in", "partnerid", "stand-in", "prepayid", "wx" + number, "noncestr",
					Misc.md5Hash(number + timestamp), "timestamp", timestamp, "package", "Sign=WXPay", "sign",
					Misc.md5Hash(number + amount + timestamp)).toString();
		} else {
			throw new Failure(2, "不支持的支付方式");
		}
		put(o, "pay_channel", type);
		RawMapped m = new RawMapped(Metadata.valueOf("PayForm"));
		m.put("data", Variant.valueOf(data));
		m.put("test_url", Variant.valueOf(""));
		m.put("type", Variant.valueOf(type));
		return m;
	}

	/**
	 * @return 应用的"姓名;手机号;身份证号"的人；三项不全时为null
	 */
	static JSONObject person(String s) {
		String[] p = Misc.toString(s).split(";");
		if (p.length != 3 || Misc.isEmpty(p[0]) || Misc.isEmpty(p[2])) {
			return null;
		}
		return SystemHandlers.json("name", p[0], "mobile", p[1], "id_card", p[2]);
	}

	/** @return 人的"姓名|手机号|身份证号" */
	static String person(JSONObject p) {
		return p == null ? "" : p.optString("name") + "|" + p.optString("mobile") + "|" + p.optString("id_card");
	}

	static double sub(double a, double b) {
		return new BigDecimal(Double.toString(a)).subtract(new BigDecimal(Double.toString(b))).doubleValue();
	}

	/** @return 金额：整数不带小数，否则两位小数 */
	static String fee(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v);
	}

	static void put(JSONObject row, String key, Object value) {
		try {
			row.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
