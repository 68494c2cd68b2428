package com.norsato.server;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 线圈（RouteGroup）：打开、关注和退出、线圈的线路和线粉、搜索和活跃线圈、推荐新线路，
 * 以及扫描的二维码和通讯录里的用户。
 * <p>
 * 表（种子seed-sns.json，其后是应用发来的）：
 * <ul>
 * <li>groups：线圈（见SystemHandlers），线圈的线路是routes表（seed-traffic.json）中group为它的线路；</li>
 * <li>users：线圈的成员（User的字段，与seed-user.json的用户同表）；</li>
 * <li>fans：线粉{account（用户的账户之一）, group, contribute（在线圈的贡献值）, role}，关注时加入、
 * 退出时去掉，线圈的fans_amount随之加减；</li>
 * <li>shares：关注后的分享{account, group, time}；</li>
 * <li>recommends：用户推荐的新线路{account, name, start, dest, price, stay_stations, time}；</li>
 * <li>qrcodes：线路的二维码{key, routes（线路的远程标识）}，码的文本是"http://qrc.transit.example/key.gp"。</li>
 * </ul>
 * 线圈的二维码是"…/线圈的远程标识或线圈号.xq"（应用的几处用了不同的网址，认后缀）。
 */
class SnsHandlers {
	/** 活跃线圈、线粉排行的每页个数（ActiveGroupActivity、XQFansListActivity的PAGESIZE） */
	static final int PAGE_SIZE = 10;
	/** 线路二维码的前缀和后缀（ScanActivity.QRC_LINK_MARK、QRC_MARK） */
	static final String ROUTE_CODE = "http://qrc.transit.example/", ROUTE_CODE_END = ".gp";
	static final String GROUP_CODE_END = ".xq";
	/** loadQRCode回答的类型：关注线圈、线路组购票、其它（显示内容） */
	static final int QR_GROUP = 1, QR_ROUTES = 7, QR_OTHER = 9;

	static void register(Server server) {
		// 一个线圈（id为标识、远程标识或线圈号）；toAttend为attend时登录的用户同时关注它
		server.register("loadRouteGroup", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject g = group(store, params.get("id").getString());
				if ("attend".equals(params.get("toAttend").getString())) {
					follow(store, me(store, account), account, g);
				}
				return SystemHandlers.routeGroup(store, g);
			}
		});
		// 关注（加入）线圈
		server.register("routeAttended", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				follow(store, me(store, account), account, group(store, params.get("id").getString()));
				return null;
			}
		});
		// 退出线圈：去掉线粉和贡献值
		server.register("routeUnAttend", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = me(store, account);
				JSONObject g = group(store, params.get("id").getString());
				synchronized (store) {
					boolean was = false;
					for (Iterator<JSONObject> it = store.table("fans").iterator(); it.hasNext();) {
						JSONObject f = it.next();
						if (f.optString("group").equals(g.optString("id")) && SystemHandlers.hasAccount(me, f.optString("account"))) {
							it.remove();
							was = true;
						}
					}
					if (!was) {
						throw new Failure(2, "你还不是这个线圈的线粉");
					}
					put(g, "fans_amount", Math.max(0, g.optInt("fans_amount") - 1));
				}
				return null;
			}
		});
		// 关注后的分享：记下
		server.register("shareDealing", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject g = group(store, params.get("id").getString());
				synchronized (store) {
					store.table("shares").add(SystemHandlers.json("account", account, "group", g.optString("id"), "time",
							Misc.formatCompactGMT(new Date())));
				}
				return null;
			}
		});
		// 线圈的线路（Route的列表）
		server.register("loadGroupRoutes", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject g = group(store, params.get("id").getString());
				List<Mapped> ls = new ArrayList<Mapped>();
				synchronized (store) {
					for (JSONObject r : store.table("routes")) {
						if (g.optString("id").equals(r.optString("group", null))) {
							ls.add(TrafficHandlers.route(store, account, r));
						}
					}
				}
				return ls;
			}
		});
		// 用户（fansId为用户的远程标识）在线圈的贡献值；不是线粉时为-1
		server.register("loadFansContribute", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject g = group(store, params.get("id").getString());
				synchronized (store) {
					JSONObject u = SystemHandlers.find(store.table("users"), "id", params.get("fansId").getString());
					JSONObject f = u == null ? null : fan(store, u, g);
					return f == null ? -1 : f.optInt("contribute");
				}
			}
		});
		// 线圈中一条线路的线粉优惠；没有时为""
		server.register("getRoutePromo", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject g = group(store, params.get("groupid").getString());
				JSONObject r;
				synchronized (store) {
					r = SystemHandlers.find(store.table("routes"), "id", remote(params.get("id").getString()));
				}
				if (r == null || !g.optString("id").equals(r.optString("group", null))) {
					return "";
				}
				double price = r.optDouble("price"), fans = r.optDouble("fans_price", price), voucher = r.optDouble("xq_voucher", 0);
				return voucher > 0 ? "线粉立减" + (int) voucher + "元" : fans < price ? "线粉价￥" + (int) fans : "";
			}
		});
		// 线粉按贡献值排行，page从0起
		server.register("fansRank", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject g = group(store, params.get("id").getString());
				int page = Misc.toInt(params.get("page").getString(), 0);
				List<Mapped> ls = new ArrayList<Mapped>();
				synchronized (store) {
					List<JSONObject> fans = new ArrayList<JSONObject>();
					for (JSONObject f : store.table("fans")) {
						if (f.optString("group").equals(g.optString("id")) && owner(store, f) != null) {
							fans.add(f);
						}
					}
					Collections.sort(fans, SystemHandlers.by("contribute", true));
					for (int i = page * PAGE_SIZE; i < fans.size() && i < (page + 1) * PAGE_SIZE; i++) {
						ls.add(fans(store, fans.get(i)));
					}
				}
				return ls;
			}
		});
		// 热门搜索：在线线圈的目的地，线粉多的在前
		server.register("hotSearch", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				final Map<String, Integer> fans = new LinkedHashMap<String, Integer>();
				for (JSONObject g : SystemHandlers.online(store)) {
					Integer n = fans.get(g.optString("dest"));
					fans.put(g.optString("dest"), (n == null ? 0 : n) + g.optInt("fans_amount"));
				}
				List<String> ls = new ArrayList<String>(fans.keySet());
				Collections.sort(ls, new Comparator<String>() {
					@Override
					public int compare(String a, String b) {
						return fans.get(b) - fans.get(a);
					}
				});
				return ls;
			}
		});
		// 按关键字找在线线圈：全是数字时找线圈号以它开头的，否则名称、出发地或目的地含每个词的；
		// 离point最近的城市出发的在前，其次线粉多的在前
		server.register("searchChiefRoute", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String keyword = Misc.toString(params.get("dest").getString()).trim();
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject g : SystemHandlers.online(store)) {
					if (keyword.length() > 0 && (keyword.matches("[0-9]+") ? g.optString("number").startsWith(keyword)
							: contains(g.optString("name") + " " + g.optString("start") + " " + g.optString("dest"), keyword))) {
						found.add(g);
					}
				}
				Collections.sort(found, SystemHandlers.by("fans_amount", true));
				return groups(store, nearFirst(store, found, params.get("point").getString()), 0, found.size());
			}
		});
		// 全国活跃线圈：贡献值多的在前，page从1起
		server.register("chiefRoute", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				List<JSONObject> ls = SystemHandlers.online(store);
				Collections.sort(ls, SystemHandlers.by("contribute", true));
				return groups(store, ls, (params.get("page").getInt() - 1) * PAGE_SIZE, PAGE_SIZE);
			}
		});
		// 同城活跃线圈：从离point最近的城市出发的，贡献值多的在前，page从1起
		server.register("localChiefRoute", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String city = SystemHandlers.nearestCity(store, params.get("point").getString());
				if (city == null) {
					throw new Failure(2, "无法确定您所在的城市");
				}
				List<JSONObject> ls = new ArrayList<JSONObject>();
				for (JSONObject g : SystemHandlers.online(store)) {
					if (city.equals(g.optString("start"))) {
						ls.add(g);
					}
				}
				Collections.sort(ls, SystemHandlers.by("contribute", true));
				return groups(store, ls, (params.get("page").getInt() - 1) * PAGE_SIZE, PAGE_SIZE);
			}
		});
		// 推荐新线路：已有同样起止的在线线圈时不收
		server.register("createRecommRoute", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				me(store, account);
				String start = params.get("start").getString(), dest = params.get("dest").getString();
				for (JSONObject g : SystemHandlers.online(store)) {
					if (g.optString("start").equals(start) && g.optString("dest").equals(dest)) {
						throw new Failure(2, "已经有这条线路的线圈了：" + g.optString("name"));
					}
				}
				String[] stays = params.get("stay_stations").getIdArray();
				synchronized (store) {
					store.table("recommends").add(SystemHandlers.json("account", account, "name", params.get("name").getString(),
							"start", start, "dest", dest, "price", params.get("price").getDouble(), "stay_stations",
							new JSONArray(Arrays.asList(stays == null ? new String[0] : stays)), "time",
							Misc.formatCompactGMT(new Date())));
				}
				return null;
			}
		});
		// 扫描的二维码（原文）："内容|类型"；别的网址原样回答（应用打开它）
		server.register("loadQRCode", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String code = Misc.toString(params.get("id").getString()).trim();
				if (code.endsWith(GROUP_CODE_END)) {
					JSONObject g = findGroup(store, code.substring(code.lastIndexOf('/') + 1, code.length() - GROUP_CODE_END.length()));
					return g == null ? "这个线圈不存在了|" + QR_OTHER : g.optString("id") + "|" + QR_GROUP;
				}
				if (code.startsWith(ROUTE_CODE) && code.endsWith(ROUTE_CODE_END)) {
					JSONObject q;
					synchronized (store) {
						q = SystemHandlers.find(store.table("qrcodes"), "key",
								code.substring(ROUTE_CODE.length(), code.length() - ROUTE_CODE_END.length()));
					}
					String[] ids = q == null ? new String[0] : TrafficHandlers.strings(q.optJSONArray("routes"));
					JSONObject first = ids.length == 0 ? null : SystemHandlers.find(store.table("routes"), "id", ids[0]);
					if (first == null) {
						return "这个二维码已经失效了|" + QR_OTHER;
					}
					StringBuilder sb = new StringBuilder(first.optString("carrier"));
					for (String id : ids) {
						sb.append('|').append(id);
					}
					return sb.append('|').append(QR_ROUTES).toString();
				}
				return code.startsWith("http://") || code.startsWith("https://") ? code : "无法识别的二维码|" + QR_OTHER;
			}
		});
		// 处理关注线圈的码（loadQRCode的回答）：回答线圈，登录的用户同时关注它；没有这个线圈时回答消息
		server.register("dealWithQRCode", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String code = Misc.toString(params.get("qrCode").getString());
				JSONObject g = findGroup(store, code.indexOf('|') < 0 ? code : code.substring(0, code.indexOf('|')));
				if (g == null) {
					return "这个线圈不存在了";
				}
				JSONObject me = SystemHandlers.user(store, account);
				if (me != null) {
					follow(store, me, account, g);
				}
				return SystemHandlers.routeGroup(store, g);
			}
		});
		// 线路（二维码中的远程标识；没有的跳过）
		server.register("tryLoadRoutes", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String[] ids = params.get("ids").getIdArray();
				List<Mapped> ls = new ArrayList<Mapped>();
				synchronized (store) {
					for (int i = 0; ids != null && i < ids.length; i++) {
						JSONObject r = SystemHandlers.find(store.table("routes"), "id", remote(ids[i]));
						if (r != null) {
							ls.add(TrafficHandlers.route(store, account, r));
						}
					}
				}
				return ls;
			}
		});
		// 通讯录的手机号 -> 用这个手机号的用户（次序同手机号，没有的为null），带他关注的线圈数
		server.register("loadAppUsingMsgList", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String[] phones = params.get("phoneLists").getIdArray();
				List<Object> ls = new ArrayList<Object>();
				for (int i = 0; phones != null && i < phones.length; i++) {
					JSONObject u;
					synchronized (store) {
						u = SystemHandlers.find(store.table("users"), "login_name", phones[i]);
					}
					if (u == null) {
						ls.add(Variant.valueOf((Mapped) null, Metatype.MAPPED));
					} else {
						Mapped m = SystemHandlers.userRecord(u);
						m.put("att_count", Variant.valueOf(SystemHandlers.followed(store, u.optString("id")).size()));
						ls.add(m);
					}
				}
				return ls;
			}
		});
	}

	/**
	 * @return 账户的用户
	 * @throws Failure
	 *             没有登录
	 */
	static JSONObject me(Store store, String account) throws Failure {
		JSONObject u = SystemHandlers.user(store, account);
		if (u == null) {
			throw new Failure(2, "请先登录");
		}
		return u;
	}

	/**
	 * @return 标识（"g1@RouteGroup@g1"、远程标识"g1"）或线圈号对应的线圈
	 * @throws Failure
	 *             没有这个线圈
	 */
	static JSONObject group(Store store, String id) throws Failure {
		JSONObject g = findGroup(store, id);
		if (g == null) {
			throw new Failure(2, "没有这个线圈");
		}
		return g;
	}

	static JSONObject findGroup(Store store, String id) {
		String remote = remote(id);
		synchronized (store) {
			JSONObject g = SystemHandlers.find(store.table("groups"), "id", remote);
			return g != null ? g : SystemHandlers.find(store.table("groups"), "number", remote);
		}
	}

	/** @return 标识的远程部分；不是声明了类型的标识时为原文 */
	static String remote(String id) {
		UniteId uid = UniteId.valueOf(Misc.toString(id));
		return uid.getRemoteId() == null ? uid.getId() : uid.getRemoteId();
	}

	/**
	 * 用户（以账户account）关注在线的线圈；已是线粉时不变。
	 */
	static void follow(Store store, JSONObject me, String account, JSONObject g) throws Failure {
		if (g.optInt("state") != 1) {
			throw new Failure(2, "线圈" + g.optString("name") + "还没有上线");
		}
		synchronized (store) {
			if (fan(store, me, g) == null) {
				store.table("fans").add(SystemHandlers.json("account", account, "group", g.optString("id"), "contribute", 0,
						"role", 0));
				put(g, "fans_amount", g.optInt("fans_amount") + 1);
			}
		}
	}

	/** @return 用户在线圈的线粉行；不是线粉时为null */
	static JSONObject fan(Store store, JSONObject user, JSONObject g) {
		synchronized (store) {
			for (JSONObject f : store.table("fans")) {
				if (f.optString("group").equals(g.optString("id")) && SystemHandlers.hasAccount(user, f.optString("account"))) {
					return f;
				}
			}
		}
		return null;
	}

	/** @return 线粉行的用户；没有时为null */
	static JSONObject owner(Store store, JSONObject fan) {
		for (JSONObject u : store.table("users")) {
			if (SystemHandlers.hasAccount(u, fan.optString("account"))) {
				return u;
			}
		}
		return null;
	}

	/** @return 以空白分开的每个词都在text中 */
	static boolean contains(String text, String keyword) {
		for (String w : keyword.split("\\s+")) {
			if (!text.contains(w)) {
				return false;
			}
		}
		return true;
	}

	/** @return 从离point最近的城市出发的线圈排在前面（其余次序不变） */
	static List<JSONObject> nearFirst(Store store, List<JSONObject> groups, String point) {
		String city = SystemHandlers.nearestCity(store, point);
		List<JSONObject> ls = new ArrayList<JSONObject>();
		for (JSONObject g : groups) {
			if (g.optString("start").equals(city)) {
				ls.add(g);
			}
		}
		for (JSONObject g : groups) {
			if (!ls.contains(g)) {
				ls.add(g);
			}
		}
		return ls;
	}

	/** @return 从from起至多size个线圈的RouteGroup记录 */
	static List<Mapped> groups(Store store, List<JSONObject> groups, int from, int size) {
		List<Mapped> ls = new ArrayList<Mapped>();
		for (int i = Math.max(0, from); i < groups.size() && i < from + size; i++) {
			ls.add(SystemHandlers.routeGroup(store, groups.get(i)));
		}
		return ls;
	}

	/**
	 * @return Fans记录：MapperFans读的全部字段，用户是嵌入的User
	 */
	static Mapped fans(Store store, JSONObject f) {
		JSONObject u = owner(store, f);
		RawMapped m = new RawMapped(Metadata.valueOf("Fans"));
		m.put("id", Variant.valueOf(TrafficHandlers.id(f.optString("group") + "-" + u.optString("id"), "Fans")));
		m.put("role", Variant.valueOf(f.optInt("role")));
		m.put("contribute", Variant.valueOf(f.optInt("contribute")));
		m.put("xianquan", Variant.valueOf(f.optString("group")));
		m.put("user", Variant.valueOf(SystemHandlers.userRecord(u), Metatype.MAPPED));
		return m;
	}

	static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
