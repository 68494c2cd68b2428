package com.norsato.server;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车站、地点、线路和城市的方法。
 * <p>
 * 表（seed-traffic.json）：cities {name, hot, new}；stations（自己的客运站）{id（远程标识，含
 * GisPortStation）, name, city, point "lng,lat"（WGS-84）, grade, level, address, consult_phones,
 * serve_des, serve_lines, description}；pois（其他地点）{id, name, city, point, address}；
 * routes {id, name, start, end（车站的远程标识）, carrier, group（线圈的远程标识，可无）,
 * sale_type（CoachGroup的售票类型）, price, fans_price, xq_voucher, mileage（米）, time（分钟）,
 * caption, departs ["HH:mm"...], weekdays（1=周一…7=周日，无则每天）, presale（可售天数，默认10）,
 * seats, sold, reputation, phones, refund}；fans {account, group}（线粉，可无）。
 * <p>
 * 记录的id是UniteId的文本"remote@Type@remote"，Type为应用的类型（PortStation、StationInRoute）。
 */
class TrafficHandlers {
	/** 在这个距离（米）内的车站算作一个点的附近 */
	static final double NEAR = 30000;
	/** 线路默认的可售天数（含今天） */
	static final int PRESALE_DAYS = 10;

	static void register(Server server) {
		// 名称、城市或地址含关键字的车站和其他地点（PortStation的列表，自己的客运站在前）
		server.register("stationMatch", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String keyword = params.get("keyword").getString();
				List<Mapped> ls = new ArrayList<Mapped>();
				if (keyword != null && keyword.trim().length() > 0) {
					for (String table : new String[] { "stations", "pois" }) {
						for (JSONObject s : store.table(table)) {
							if (matches(s, keyword)) {
								ls.add(portStation(s, null));
							}
						}
					}
				}
				return ls;
			}
		});
		// 一个点附近的车站，近的在前，带距离（米）
		server.register("locateStations", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				double[] p = point(params.get("point").getString());
				if (p == null) {
					throw new Failure(2, "无法确定您的位置");
				}
				List<Mapped> ls = new ArrayList<Mapped>();
				for (JSONObject s : near(store, p)) {
					ls.add(portStation(s, p));
				}
				return ls;
			}
		});
		// 城市（或名称）与input相符的车站；给了point时带距离，近的在前
		server.register("loadCityStations", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String input = params.get("input").getString();
				final double[] p = point(params.get("point").getString());
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject s : store.table("stations")) {
					if (input != null && matches(s, input)) {
						found.add(s);
					}
				}
				if (p != null) {
					sortByDistance(found, p);
				}
				List<Mapped> ls = new ArrayList<Mapped>();
				for (JSONObject s : found) {
					ls.add(portStation(s, p));
				}
				return ls;
			}
		});
		// 两地之间当天有班次的线路，按上车站、下车站成组（CoachGroup的列表）
		server.register("searchRoute", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String start = params.get("start").getString();
				String end = params.get("end").getString();
				if (isBlank(start) || isBlank(end)) {
					throw new Failure(2, "请给出出发地和目的地");
				}
				return searchRoute(store, account, start, end, point(params.get("point").getString()),
						params.get("date").getDate(), params.get("carrier").getString());
			}
		});
		// 热门城市：JSON数组[{name, new}]，线路多的城市在前
		server.register("loadHotCity", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				List<JSONObject> hot = new ArrayList<JSONObject>();
				final Map<String, Integer> count = new LinkedHashMap<String, Integer>();
				for (JSONObject c : store.table("cities")) {
					if (c.optBoolean("hot")) {
						hot.add(c);
						count.put(c.optString("name"), routesOf(store, c.optString("name")));
					}
				}
				Collections.sort(hot, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject a, JSONObject b) {
						return count.get(b.optString("name")) - count.get(a.optString("name"));
					}
				});
				JSONArray a = new JSONArray();
				for (JSONObject c : hot) {
					JSONObject o = new JSONObject();
					try {
						o.put("name", c.optString("name"));
						o.put("new", c.optBoolean("new") ? 1 : 0);
					} catch (org.json.JSONException e) {
						throw new IllegalStateException(e);
					}
					a.put(o);
				}
				return a.toString();
			}
		});
	}

	static List<Mapped> searchRoute(Store store, String account, String start, String end, double[] user,
			Date date, String carrier) {
		Set<String> from = resolve(store, start);
		Set<String> to = resolve(store, end);
		Calendar day = Calendar.getInstance();
		day.setTime(date == null ? new Date() : date);
		// 上车站、下车站 -> 当天有班次的线路
		Map<String, List<JSONObject>> pairs = new LinkedHashMap<String, List<JSONObject>>();
		for (JSONObject r : store.table("routes")) {
			if (from.contains(r.optString("start")) && to.contains(r.optString("end"))
					&& (isBlank(carrier) || carrier.equals(r.optString("carrier")))
					&& !departures(r, day).isEmpty()) {
				String key = r.optString("start") + ">" + r.optString("end");
				if (!pairs.containsKey(key)) {
					pairs.put(key, new ArrayList<JSONObject>());
				}
				pairs.get(key).add(r);
			}
		}
		List<Mapped> ls = new ArrayList<Mapped>();
		for (List<JSONObject> routes : pairs.values()) {
			ls.add(coachGroup(store, account, routes, day, user, from, to));
		}
		return ls;
	}

	/**
	 * @return 一地（车站或地点的远程标识、一个点"lng,lat[,acc]"、或以空白分开的名称/城市关键字）对应的车站的远程标识；
	 *         地点和点取其附近的车站
	 */
	static Set<String> resolve(Store store, String place) {
		Set<String> ids = new LinkedHashSet<String>();
		double[] p = point(place);
		if (p == null) {
			for (JSONObject s : store.table("stations")) {
				if (s.optString("id").equals(place) || matches(s, place)) {
					ids.add(s.optString("id"));
				}
			}
			if (!ids.isEmpty()) {
				return ids;
			}
			for (JSONObject poi : store.table("pois")) {
				if (poi.optString("id").equals(place) || matches(poi, place)) {
					p = point(poi.optString("point"));
					break;
				}
			}
		}
		if (p != null) {
			for (JSONObject s : near(store, p)) {
				ids.add(s.optString("id"));
			}
		}
		return ids;
	}

	/**
	 * @return 一天的发车时刻：过去的日子、今天已过的时刻、可售天数以外的日子和线路不开的星期几都没有
	 */
	static List<Date> departures(JSONObject route, Calendar day) {
		List<Date> ds = new ArrayList<Date>();
		Calendar today = Calendar.getInstance();
		int ahead = daysBetween(today, day);
		if (ahead < 0 || ahead >= route.optInt("presale", PRESALE_DAYS)) {
			return ds;
		}
		JSONArray weekdays = route.optJSONArray("weekdays");
		if (weekdays != null) {
			// Calendar: 周日为1；表中周一为1、周日为7
			int wd = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			boolean runs = false;
			for (int i = 0; i < weekdays.length(); i++) {
				runs |= weekdays.optInt(i) == wd;
			}
			if (!runs) {
				return ds;
			}
		}
		JSONArray times = route.optJSONArray("departs");
		for (int i = 0; times != null && i < times.length(); i++) {
			String[] hm = times.optString(i).split(":");
			Calendar c = (Calendar) day.clone();
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
			c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			if (c.after(today)) {
				ds.add(c.getTime());
			}
		}
		return ds;
	}

	static int daysBetween(Calendar a, Calendar b) {
		Calendar x = midnight(a), y = midnight(b);
		return (int) Math.round((y.getTimeInMillis() - x.getTimeInMillis()) / 86400000.0);
	}

	static Calendar midnight(Calendar c) {
		Calendar m = (Calendar) c.clone();
		m.set(Calendar.HOUR_OF_DAY, 0);
		m.set(Calendar.MINUTE, 0);
		m.set(Calendar.SECOND, 0);
		m.set(Calendar.MILLISECOND, 0);
		return m;
	}

	/**
	 * @return CoachGroup记录：MapperTempRoute读的全部字段；同一上下车站的线路合成一组
	 */
	static Mapped coachGroup(Store store, String account, List<JSONObject> routes, Calendar day, double[] user,
			Set<String> from, Set<String> to) {
		JSONObject first = routes.get(0);
		List<Date> times = new ArrayList<Date>();
		double min = Double.MAX_VALUE, max = 0, fans = Double.MAX_VALUE, voucher = 0;
		int sold = 0, seats = 0, saleType = first.optInt("sale_type"), refund = 1;
		List<String> routeIds = new ArrayList<String>(), groups = new ArrayList<String>(),
				phones = new ArrayList<String>();
		String reputation = "", caption = "";
		for (JSONObject r : routes) {
			List<Date> ds = departures(r, day);
			times.addAll(ds);
			double price = r.optDouble("price");
			min = Math.min(min, price);
			max = Math.max(max, price);
			fans = Math.min(fans, r.optDouble("fans_price", price));
			voucher = Math.max(voucher, r.optDouble("xq_voucher", 0));
			sold += r.optInt("sold");
			seats += r.optInt("seats") * ds.size();
			refund &= r.optInt("refund");
			routeIds.add(id(r.optString("id"), "Route"));
			if (r.has("group") && !groups.contains(id(r.optString("group"), "RouteGroup"))) {
				groups.add(id(r.optString("group"), "RouteGroup"));
			}
			for (String phone : strings(r.optJSONArray("phones"))) {
				phones.add(phone);
			}
			// 能在线买的线路决定整组的售票类型
			if (r.optInt("sale_type") == 0) {
				saleType = 0;
			}
			if (reputation.length() == 0) {
				reputation = r.optString("reputation");
			}
			if (caption.length() == 0) {
				caption = r.optString("caption");
			}
		}
		Collections.sort(times);
		boolean isFans = false;
		for (JSONObject f : store.table("fans")) {
			isFans |= f.optString("account").equals(account) && first.optString("group").equals(f.optString("group"));
		}
		boolean reverse = false;
		for (JSONObject r : store.table("routes")) {
			reverse |= r.optString("start").equals(first.optString("end"))
					&& r.optString("end").equals(first.optString("start"));
		}
		RawMapped m = new RawMapped(Metadata.valueOf("CoachGroup"));
		m.put("first_depart", Variant.valueOf(times.get(0)));
		m.put("last_depart", Variant.valueOf(times.get(times.size() - 1)));
		m.put("start_station", Variant.valueOf(stationInRoute(store, first.optString("start"), user), Metatype.MAPPED));
		m.put("end_station", Variant.valueOf(stationInRoute(store, first.optString("end"), user), Metatype.MAPPED));
		m.put("fans_price", Variant.valueOf(fans));
		m.put("reputation", Variant.valueOf(reputation));
		m.put("route_group", Variant.valueOf(groups.isEmpty() ? null : groups.get(0)));
		m.put("sale_amount", Variant.valueOf(sold));
		m.put("sale_price", Variant.valueOf(min));
		m.put("max_price", Variant.valueOf(max));
		m.put("min_price", Variant.valueOf(min));
		m.put("coach_num", Variant.valueOf(times.size()));
		m.put("refund", Variant.valueOf(refund));
		m.put("book_phones", Variant.valueOf(phones.toArray(new String[0]), Metatype.ARRAY_STRING));
		m.put("sale_type", Variant.valueOf(saleType));
		m.put("route", Variant.valueOf(routeIds.get(0)));
		m.put("remain_number", Variant.valueOf(seats));
		m.put("routes", Variant.valueOf(routeIds.toArray(new String[0]), Metatype.ARRAY_STRING));
		m.put("has_reverse", Variant.valueOf(reverse ? 1 : 0));
		m.put("serve_phones", Variant.valueOf(phones.toArray(new String[0]), Metatype.ARRAY_STRING));
		m.put("groups", Variant.valueOf(groups.toArray(new String[0]), Metatype.ARRAY_STRING));
		m.put("xq_voucher", Variant.valueOf(voucher));
		m.put("promo_voucher", Variant.valueOf(0.0));
		m.put("is_fans", Variant.valueOf(isFans ? 1 : 0));
		m.put("full_price", Variant.valueOf(min));
		m.put("favour_price", Variant.valueOf(fans));
		m.put("dpcaption", Variant.valueOf(caption));
		m.put("voucher_msg", Variant.valueOf(voucher > 0 ? "线粉立减" + (int) voucher + "元" : ""));
		return m;
	}

	/**
	 * @return StationInRoute记录：MapperStationInRoute读的全部字段；给了用户的位置时带距离（米）
	 */
	static Mapped stationInRoute(Store store, String remote, double[] user) {
		JSONObject s = find(store, "stations", remote);
		RawMapped m = new RawMapped(Metadata.valueOf("StationInRoute"));
		m.put("id", Variant.valueOf(id(remote, "StationInRoute")));
		m.put("name", Variant.valueOf(s.optString("name")));
		m.put("level", Variant.valueOf(s.optString("level")));
		m.put("description", Variant.valueOf(s.optString("description")));
		m.put("city", Variant.valueOf(s.optString("city")));
		m.put("address", Variant.valueOf(s.optString("address")));
		m.put("point", Variant.valueOf(s.optString("point")));
		m.put("serve_descrip", Variant.valueOf(s.optString("serve_des")));
		m.put("serve_lines", Variant.valueOf(strings(s.optJSONArray("serve_lines")), Metatype.ARRAY_STRING));
		m.put("default_image", Variant.valueOf(s.optString("default_image", null)));
		m.put("image_num", Variant.valueOf(s.optInt("image_num")));
		// 下单时以此标识查班次
		m.put("gis_station", Variant.valueOf(remote));
		m.put("distance", Variant.valueOf(user == null ? null : distance(user, point(s.optString("point")))));
		m.put("grade", Variant.valueOf(s.optInt("grade")));
		return m;
	}

	/**
	 * @param from
	 *            给出时带与它的距离（米）
	 * @return PortStation记录：MapperPortStation读的全部字段
	 */
	static Mapped portStation(JSONObject s, double[] from) {
		RawMapped m = new RawMapped(Metadata.valueOf("PortStation"));
		m.put("id", Variant.valueOf(id(s.optString("id"), "PortStation")));
		m.put("name", Variant.valueOf(s.optString("name")));
		m.put("city", Variant.valueOf(s.optString("city")));
		m.put("point", Variant.valueOf(s.optString("point")));
		m.put("grade", Variant.valueOf(s.optInt("grade")));
		m.put("distance", Variant.valueOf(from == null ? null : (int) distance(from, point(s.optString("point"))),
				Metatype.INT32));
		m.put("address", Variant.valueOf(s.optString("address")));
		m.put("consult_phones", Variant.valueOf(strings(s.optJSONArray("consult_phones")), Metatype.ARRAY_STRING));
		m.put("serve_des", Variant.valueOf(s.optString("serve_des")));
		return m;
	}

	/** UniteId的文本：remote@Type@remote */
	static String id(String remote, String type) {
		return remote + "@" + type + "@" + remote;
	}

	/**
	 * @return 以空白分开的每个关键字都出现在城市、名称或地址中
	 */
	static boolean matches(JSONObject s, String text) {
		String all = s.optString("city") + s.optString("name") + s.optString("address");
		String[] words = text.trim().split("\\s+");
		for (String w : words) {
			if (!all.contains(w)) {
				return false;
			}
		}
		return words.length > 0 && words[0].length() > 0;
	}

	/**
	 * @return 点附近（NEAR以内）的车站，近的在前
	 */
	static List<JSONObject> near(Store store, double[] p) {
		List<JSONObject> ls = new ArrayList<JSONObject>();
		for (JSONObject s : store.table("stations")) {
			if (distance(p, point(s.optString("point"))) <= NEAR) {
				ls.add(s);
			}
		}
		sortByDistance(ls, p);
		return ls;
	}

	static void sortByDistance(List<JSONObject> ls, final double[] p) {
		Collections.sort(ls, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(distance(p, point(a.optString("point"))), distance(p, point(b.optString("point"))));
			}
		});
	}

	/** @return 城市的车站所在的线路数 */
	static int routesOf(Store store, String city) {
		int n = 0;
		for (JSONObject r : store.table("routes")) {
			JSONObject s = find(store, "stations", r.optString("start"));
			JSONObject e = find(store, "stations", r.optString("end"));
			if (city.equals(s.optString("city")) || city.equals(e.optString("city"))) {
				n++;
			}
		}
		return n;
	}

	static JSONObject find(Store store, String table, String id) {
		for (JSONObject s : store.table(table)) {
			if (s.optString("id").equals(id)) {
				return s;
			}
		}
		throw new IllegalStateException("没有" + id);
	}

	/**
	 * @return "lng,lat[,acc]"的经纬度；不是点时为null
	 */
	static double[] point(String s) {
		String[] ss = s == null ? new String[0] : s.split(",");
		if (ss.length < 2 || ss.length > 3) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(ss[0].trim()), Double.parseDouble(ss[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** @return 两点间的大圆距离（米） */
	static double distance(double[] a, double[] b) {
		double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]);
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	static String[] strings(JSONArray a) {
		String[] ss = new String[a == null ? 0 : a.length()];
		for (int i = 0; i < ss.length; i++) {
			ss[i] = a.optString(i);
		}
		return ss;
	}
}
