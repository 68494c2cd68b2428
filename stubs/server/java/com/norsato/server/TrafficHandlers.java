package com.norsato.server;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.util.Misc;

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
 * 车站、地点、线路和城市的方法；线路的详情、车辆、图片和到车站的交通方案。
 * <p>
 * 表（seed-traffic.json）：cities {name, hot, new}；stations（自己的客运站）{id（远程标识，含
 * GisPortStation）, name, city, point "lng,lat"（WGS-84）, grade, level, address, consult_phones（咨询电话）,
 * serve_des, serve_lines（服务热线，界面当电话拨）, description}；pois（其他地点）{id, name, city, point, address}；
 * routes {id, name, start, end（车站的远程标识）, carrier, group（线圈的远程标识，可无）,
 * sale_type（CoachGroup的售票类型）, price, fans_price, xq_voucher, mileage（米）, time（分钟）,
 * caption, departs ["HH:mm"...], weekdays（1=周一…7=周日，无则每天）, presale（可售天数，默认10）,
 * seats, sold, reputation, phones, refund, stops（途经的站名）, tags, score（十分一星）, description}；
 * fans {account, group}（线粉，可无）；vehicles {id, route, model, type, seat_desc, speed, audiovisual,
 * air_condition}；pictures（车站、车辆的图片，见images()）；lines（公交、地铁线路，见plans()）；
 * route_feedbacks {route, user, content, time}（用户对线路信息的反馈）。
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
		// 一组线路（CoachGroup的routes）：各线路（车站嵌入）和它的线圈（ChieftionRoute的列表）；
		// 给了上下车站时只取在这两站之间的线路
		server.register("routesOfCoachGroup", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String[] ids = params.get("ids").getIdArray();
				String start = params.get("start").getString();
				String dest = params.get("dest").getString();
				List<Mapped> ls = new ArrayList<Mapped>();
				for (String rid : ids == null ? new String[0] : ids) {
					JSONObject r = findOrNull(store, "routes", remote(rid));
					if (r != null && (isBlank(start) || start.equals(r.optString("start")))
							&& (isBlank(dest) || dest.equals(r.optString("end")))) {
						RawMapped m = new RawMapped(Metadata.valueOf("ChieftionRoute"));
						m.put("route", Variant.valueOf(route(store, account, r), Metatype.MAPPED));
						m.put("group", Variant.valueOf(r.has("group") ? id(r.optString("group"), "RouteGroup") : null));
						ls.add(m);
					}
				}
				return ls;
			}
		});
		// 一条线路（车站嵌入）
		server.register("loadRouteMsgWithCoach", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject r = findOrNull(store, "routes", remote(params.get("id").getString()));
				if (r == null) {
					throw new Failure(2, "没有这条线路");
				}
				return route(store, account, r);
			}
		});
		// 一个车站的最新信息（图片数随上传变化）
		server.register("loadStationMsg", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String sid = remote(params.get("id").getString());
				if (findOrNull(store, "stations", sid) == null) {
					throw new Failure(2, "没有这个车站");
				}
				return stationInRoute(store, sid, null);
			}
		});
		// 跑一条线路的车辆（CommunityVehicle的列表）
		server.register("loadRouteBus", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String rid = remote(params.get("id").getString());
				List<Mapped> ls = new ArrayList<Mapped>();
				for (JSONObject v : store.table("vehicles")) {
					if (v.optString("route").equals(rid)) {
						ls.add(vehicle(store, v));
					}
				}
				return ls;
			}
		});
		// 上车、下车的交通指引：从出发地（sGetOn）到上车站（dGetOn），从下车站（sGetOff）到目的地（dGetOff）；
		// 出发地或目的地不是一个确定的地点（如只是城市）或就在车站时为空
		server.register("tryGetTafficGuide", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				RawMapped m = new RawMapped(Metadata.valueOf("TrafficGuide"));
				JSONObject on = findOrNull(store, "stations", remote(params.get("dGetOn").getString()));
				JSONObject off = findOrNull(store, "stations", remote(params.get("sGetOff").getString()));
				JSONObject from = place(store, params.get("sGetOn").getString());
				JSONObject to = place(store, params.get("dGetOff").getString());
				m.put("guide_geton", Variant.valueOf(on == null || from == null ? "" : guide(store, from, on)));
				m.put("guide_getoff", Variant.valueOf(off == null || to == null ? "" : guide(store, off, to)));
				return m;
			}
		});
		// 从start（一个点"lng,lat[,acc]"或地点）到dest（车站的远程标识或名称）的公交、地铁方案，快的在前
		server.register("searchPlan", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject from = place(store, params.get("start").getString());
				JSONObject to = place(store, params.get("dest").getString());
				if (from == null || to == null) {
					throw new Failure(2, "无法确定起点或终点");
				}
				List<Mapped> ls = new ArrayList<Mapped>();
				for (Plan p : plans(store, point(from.optString("point")), point(to.optString("point")), to.optString("name"))) {
					RawMapped m = new RawMapped(Metadata.valueOf("TrafficPlan"));
					m.put("id", Variant.valueOf(id(p.id, "TrafficPlan")));
					m.put("caption", Variant.valueOf(p.caption));
					m.put("fare", Variant.valueOf(p.fare));
					m.put("subject", Variant.valueOf(p.subject));
					m.put("time", Variant.valueOf(p.time));
					m.put("type", Variant.valueOf(p.type));
					ls.add(m);
				}
				return ls;
			}
		});
		// 车站（远程标识或名称）附近（STOP_NEAR以内）的公交站、地铁站和经过它们的线路，近的在前
		server.register("coursesSurround", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject s = place(store, params.get("id").getString());
				if (s == null) {
					throw new Failure(2, "没有这个车站");
				}
				final double[] p = point(s.optString("point"));
				// 站名 -> 经过的线路（带两端的站）
				final Map<String, Double> dist = new LinkedHashMap<String, Double>();
				Map<String, List<String>> courses = new LinkedHashMap<String, List<String>>();
				for (JSONObject line : store.table("lines")) {
					int last = stops(line).length() - 1;
					for (int i = 0; i <= last; i++) {
						double d = distance(p, stop(line, i));
						String name = stopName(line, i);
						if (d > STOP_NEAR) {
							continue;
						}
						if (!courses.containsKey(name)) {
							dist.put(name, d);
							courses.put(name, new ArrayList<String>());
						}
						courses.get(name).add(line.optString("name") + "（" + stopName(line, 0) + "—" + stopName(line, last) + "）");
					}
				}
				List<String> names = new ArrayList<String>(courses.keySet());
				Collections.sort(names, new Comparator<String>() {
					@Override
					public int compare(String a, String b) {
						return Double.compare(dist.get(a), dist.get(b));
					}
				});
				List<Mapped> ls = new ArrayList<Mapped>();
				for (String name : names) {
					RawMapped m = new RawMapped(Metadata.valueOf("CoursesNearStation"));
					m.put("station", Variant.valueOf(name + "（约" + round10(dist.get(name)) + "米）"));
					m.put("courses", Variant.valueOf(join(courses.get(name), "、")));
					ls.add(m);
				}
				return ls;
			}
		});
		// 车站、车辆的图片（ImageInfo的列表），classify为类别（ImageInfo的STATION_/VEHICLE_CLASSIFY_），-1为全部
		server.register("stationImages", new ImagesHandler("station"));
		server.register("busImages", new ImagesHandler("vehicle"));
		// 登录的用户上传车站、车辆的图片：存为文件，列入图片表（之后的stationImages/busImages就有它）
		server.register("uploadStationImage", new UploadHandler("station"));
		server.register("uploadVehicleImage", new UploadHandler("vehicle"));
		// 登录的用户对线路信息的反馈：记入route_feedbacks
		server.register("routeMsgFeedback", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject u = SystemHandlers.user(store, account);
				if (u == null) {
					throw new Failure(2, "请先登录");
				}
				String rid = remote(params.get("id").getString());
				if (findOrNull(store, "routes", rid) == null) {
					throw new Failure(2, "没有这条线路");
				}
				String content = params.get("content").getString();
				if (isBlank(content)) {
					throw new Failure(2, "请填写反馈的内容");
				}
				synchronized (store) {
					store.table("route_feedbacks").add(SystemHandlers.json("route", rid, "user", u.optString("id"),
							"content", content.trim(), "time", Misc.formatCompactGMT(new Date())));
				}
				return null;
			}
		});
	}

	/**
	 * @return Route记录：MapperRoute读的全部字段，起止车站嵌入；停靠站为起点、途经（stops）和终点的站名
	 */
	static Mapped route(Store store, String account, JSONObject r) {
		String start = r.optString("start"), end = r.optString("end");
		List<String> stops = new ArrayList<String>();
		stops.add(find(store, "stations", start).optString("name"));
		Collections.addAll(stops, strings(r.optJSONArray("stops")));
		stops.add(find(store, "stations", end).optString("name"));
		double price = r.optDouble("price");
		RawMapped m = new RawMapped(Metadata.valueOf("Route"));
		m.put("id", Variant.valueOf(id(r.optString("id"), "Route")));
		m.put("xianquan", Variant.valueOf(r.has("group") ? id(r.optString("group"), "RouteGroup") : null));
		m.put("description", Variant.valueOf(r.optString("description")));
		m.put("start_station", Variant.valueOf(stationInRoute(store, start, null), Metatype.MAPPED));
		m.put("end_station", Variant.valueOf(stationInRoute(store, end, null), Metatype.MAPPED));
		m.put("mileage", Variant.valueOf(r.optInt("mileage")));
		m.put("operators", Variant.valueOf(new String[] { r.optString("carrier") }, Metatype.ARRAY_STRING));
		m.put("phones", Variant.valueOf(strings(r.optJSONArray("phones")), Metatype.ARRAY_STRING));
		m.put("max_price", Variant.valueOf(price));
		m.put("min_price", Variant.valueOf(price));
		m.put("max_time", Variant.valueOf(r.optInt("time")));
		m.put("min_time", Variant.valueOf(r.optInt("time")));
		m.put("route_name", Variant.valueOf(r.optString("name")));
		m.put("stop_stations", Variant.valueOf(stops.toArray(new String[0]), Metatype.ARRAY_STRING));
		m.put("tags", Variant.valueOf(strings(r.optJSONArray("tags")), Metatype.ARRAY_STRING));
		m.put("total", Variant.valueOf(strings(r.optJSONArray("departs")).length));
		// 售票类型（CoachGroup的sale_type）：0在线购票，1电话预订
		m.put("can_book", Variant.valueOf(r.optInt("sale_type") == 1 ? 1 : 0));
		m.put("can_sale", Variant.valueOf(r.optInt("sale_type") == 0 ? 1 : 0));
		m.put("score", Variant.valueOf(r.optInt("score")));
		m.put("share_image", Variant.valueOf(r.optString("share_image", null)));
		m.put("is_fans", Variant.valueOf(isFans(store, account, r.optString("group")) ? 1 : 0));
		m.put("xq_voucher", Variant.valueOf(r.optDouble("xq_voucher", 0)));
		return m;
	}

	/** @return 账户是线圈的线粉 */
	static boolean isFans(Store store, String account, String group) {
		boolean is = false;
		for (JSONObject f : store.table("fans")) {
			is |= f.optString("account").equals(account) && f.optString("group").equals(group);
		}
		return is;
	}

	/**
	 * @return CommunityVehicle记录：MapperVehicle读的全部字段
	 */
	static Mapped vehicle(Store store, JSONObject v) {
		List<JSONObject> images = images(store, "vehicle", v.optString("id"));
		RawMapped m = new RawMapped(Metadata.valueOf("CommunityVehicle"));
		m.put("id", Variant.valueOf(id(v.optString("id"), "CommunityVehicle")));
		m.put("audiovisual", Variant.valueOf(v.optString("audiovisual")));
		m.put("model", Variant.valueOf(v.optString("model")));
		m.put("routeInfoId", Variant.valueOf(id(v.optString("route"), "Route")));
		m.put("seatDesc", Variant.valueOf(v.optString("seat_desc")));
		m.put("speed", Variant.valueOf(v.optString("speed")));
		m.put("type", Variant.valueOf(v.optString("type")));
		m.put("default_image", Variant.valueOf(images.isEmpty() ? null : images.get(0).optString("id")));
		m.put("image_num", Variant.valueOf(images.size()));
		m.put("air_condition", Variant.valueOf(v.optString("air_condition")));
		return m;
	}

	/** 图片的类别（ImageInfo的VEHICLE_/STATION_CLASSIFY_）：车辆1外观、2车内、3周边，车站4站内、5车辆、6周边 */
	static final String[] CLASSIFY = { null, "外观", "车内", "周边", "站内", "车辆", "周边" };

	/**
	 * @return 类别对kind（"station"或"vehicle"）是否可用
	 */
	static boolean classifies(String kind, int classify) {
		return kind.equals("vehicle") ? classify >= 1 && classify <= 3 : classify >= 4 && classify <= 6;
	}

	/**
	 * @return 车站或车辆（kind）的图片表行（pictures {id, kind, owner, classify, name, descr, picture（类路径上的种子图片）,
	 *         user}），先存的在前
	 */
	static List<JSONObject> images(Store store, String kind, String owner) {
		List<JSONObject> ls = new ArrayList<JSONObject>();
		synchronized (store) {
			for (JSONObject img : store.table("pictures")) {
				if (img.optString("kind").equals(kind) && img.optString("owner").equals(owner)) {
					ls.add(img);
				}
			}
		}
		return ls;
	}

	/** 一个车站或车辆（kind）的某类（-1为全部）图片 */
	static class ImagesHandler implements Handler {
		final String m_Kind;

		ImagesHandler(String kind) {
			m_Kind = kind;
		}

		@Override
		public Object handle(Store store, String account, Mapped params) {
			int classify = params.get("classify").getInt();
			List<Mapped> ls = new ArrayList<Mapped>();
			for (JSONObject img : images(store, m_Kind, remote(params.get("id").getString()))) {
				if (classify == -1 || img.optInt("classify") == classify) {
					RawMapped m = new RawMapped(Metadata.valueOf("ImageInfo"));
					m.put("image_id", Variant.valueOf(img.optString("id")));
					m.put("resource_name", Variant.valueOf(img.optString("name")));
					m.put("image_descr", Variant.valueOf(img.optString("descr")));
					m.put("type", Variant.valueOf(String.valueOf(img.optInt("classify"))));
					ls.add(m);
				}
			}
			return ls;
		}
	}

	/** 上传一个车站或车辆（kind）的某类图片：需登录，类别要合于kind */
	static class UploadHandler implements Handler {
		final String m_Kind;

		UploadHandler(String kind) {
			m_Kind = kind;
		}

		@Override
		public Object handle(Store store, String account, Mapped params) throws Failure {
			JSONObject u = SystemHandlers.user(store, account);
			if (u == null) {
				throw new Failure(2, "请先登录");
			}
			String owner = remote(params.get("id").getString());
			JSONObject o = findOrNull(store, m_Kind.equals("station") ? "stations" : "vehicles", owner);
			if (o == null) {
				throw new Failure(2, m_Kind.equals("station") ? "没有这个车站" : "没有这辆车");
			}
			int classify = params.get("classify").getInt();
			if (!classifies(m_Kind, classify)) {
				throw new Failure(2, "请选择图片的类别");
			}
			Object image = params.get("image").getObject();
			if (!(image instanceof byte[]) || ((byte[]) image).length == 0) {
				throw new Failure(2, "没有图片");
			}
			String nick = u.optString("nick_name");
			synchronized (store) {
				List<JSONObject> images = store.table("pictures");
				String iid = "pic-up-" + (images.size() + 1);
				store.putFile(iid, (byte[]) image);
				images.add(SystemHandlers.json("id", iid, "kind", m_Kind, "owner", owner, "classify", classify,
						"name", o.optString(m_Kind.equals("station") ? "name" : "model") + "·" + CLASSIFY[classify],
						"descr", (isBlank(nick) ? "网友" : nick) + "上传", "user", u.optString("id")));
			}
			return null;
		}
	}

	/** 步行的速度（米/分钟） */
	static final double WALK_SPEED = 80;
	/** 到公交站、地铁站最多步行（米） */
	static final double MAX_WALK = 1000;
	/** 换乘时两站最远（米） */
	static final double TRANSFER_WALK = 300;
	/** 每次上车等车的时间（分钟） */
	static final int WAIT = 5;
	/** 离车站这么近（米）时已在车站，不用指引 */
	static final double SAME_PLACE = 300;
	/** 车站附近的公交站、地铁站（米） */
	static final double STOP_NEAR = 500;
	/** 最多几个方案 */
	static final int PLANS = 5;

	/** 一个交通方案（TrafficPlan）：fare为分，time为分钟，type为0步行、1公交、2地铁 */
	static class Plan {
		String id, subject, caption;
		int fare, type;
		double time;

		Plan(String id, String subject, String caption, int fare, double time, int type) {
			this.id = id;
			this.subject = subject;
			this.caption = caption;
			this.fare = fare;
			this.time = time;
			this.type = type;
		}
	}

	/**
	 * 从点from到点to（名称toName）的方案：近时步行；每条线路（lines {id, name, type, fare（分）, speed（公里/小时）,
	 * stops [{name, point}]}）从可步行到的一站坐到可步行到终点的一站，取用时最少的；没有一条线能到时换乘一次。
	 * 
	 * @return 用时少的在前，至多PLANS个
	 */
	static List<Plan> plans(Store store, double[] from, double[] to, String toName) {
		List<Plan> ps = new ArrayList<Plan>();
		double d = distance(from, to);
		if (d <= MAX_WALK) {
			ps.add(new Plan("walk", "步行", walk(d, toName), 0, d / WALK_SPEED, 0));
		}
		List<JSONObject> lines = store.table("lines");
		boolean byLine = false;
		for (JSONObject a : lines) {
			Plan best = null;
			for (int i = 0; i < stops(a).length(); i++) {
				for (int j = 0; j < stops(a).length(); j++) {
					double wa = distance(from, stop(a, i)), wb = distance(stop(a, j), to);
					double t = (wa + wb) / WALK_SPEED + WAIT + rideTime(a, i, j);
					if (i != j && wa <= MAX_WALK && wb <= MAX_WALK && (best == null || t < best.time)) {
						best = new Plan(a.optString("id") + "." + i + "." + j, a.optString("name"),
								walk(wa, stopName(a, i)) + "，" + ride(a, i, j) + "，" + walk(wb, toName),
								a.optInt("fare"), t, a.optInt("type"));
					}
				}
			}
			if (best != null) {
				ps.add(best);
				byLine = true;
			}
		}
		if (!byLine) {
			for (JSONObject a : lines) {
				for (JSONObject b : lines) {
					Plan best = a == b ? null : transfer(a, b, from, to, toName);
					if (best != null) {
						ps.add(best);
					}
				}
			}
		}
		Collections.sort(ps, new Comparator<Plan>() {
			@Override
			public int compare(Plan x, Plan y) {
				return Double.compare(x.time, y.time);
			}
		});
		return ps.size() > PLANS ? ps.subList(0, PLANS) : ps;
	}

	/**
	 * @return 先坐a再在相近的两站换乘b的用时最少的方案；没有时为null
	 */
	static Plan transfer(JSONObject a, JSONObject b, double[] from, double[] to, String toName) {
		Plan best = null;
		for (int i = 0; i < stops(a).length(); i++) {
			double wa = distance(from, stop(a, i));
			for (int x = 0; x < stops(a).length() && wa <= MAX_WALK; x++) {
				for (int y = 0; y < stops(b).length() && x != i; y++) {
					double wx = distance(stop(a, x), stop(b, y));
					for (int j = 0; j < stops(b).length() && wx <= TRANSFER_WALK; j++) {
						double wb = distance(stop(b, j), to);
						double t = (wa + wx + wb) / WALK_SPEED + 2 * WAIT + rideTime(a, i, x) + rideTime(b, y, j);
						if (j != y && wb <= MAX_WALK && (best == null || t < best.time)) {
							// 地铁之间站内换乘，不另收费
							int fare = a.optInt("fare") + (a.optInt("type") == 2 && b.optInt("type") == 2 ? 0 : b.optInt("fare"));
							best = new Plan(a.optString("id") + "." + i + "." + x + "." + b.optString("id") + "." + y + "." + j,
									a.optString("name") + "→" + b.optString("name"),
									walk(wa, stopName(a, i)) + "，" + ride(a, i, x) + "，"
											+ (wx < 20 ? "" : walk(wx, stopName(b, y)) + "，") + "换" + ride(b, y, j) + "，"
											+ walk(wb, toName), fare, t, a.optInt("type"));
						}
					}
				}
			}
		}
		return best;
	}

	static JSONArray stops(JSONObject line) {
		return line.optJSONArray("stops");
	}

	static double[] stop(JSONObject line, int i) {
		return point(stops(line).optJSONObject(i).optString("point"));
	}

	static String stopName(JSONObject line, int i) {
		return stops(line).optJSONObject(i).optString("name");
	}

	/** @return 在线路上从第i站坐到第j站的用时（分钟） */
	static double rideTime(JSONObject line, int i, int j) {
		double d = 0;
		for (int k = Math.min(i, j); k < Math.max(i, j); k++) {
			d += distance(stop(line, k), stop(line, k + 1));
		}
		return d / (line.optDouble("speed") * 1000 / 60);
	}

	static String ride(JSONObject line, int i, int j) {
		return "乘<C>" + line.optString("name") + "</C>（往" + stopName(line, j > i ? stops(line).length() - 1 : 0)
				+ "方向）坐" + Math.abs(j - i) + "站到<C>" + stopName(line, j) + "</C>";
	}

	static String walk(double d, String to) {
		return "步行约" + round10(d) + "米到<C>" + to + "</C>";
	}

	/**
	 * @return 从一地到另一地（{name, point}）的指引：用时最少的方案；没有方案时建议打车；两地很近时为空
	 */
	static String guide(Store store, JSONObject from, JSONObject to) {
		double[] a = point(from.optString("point")), b = point(to.optString("point"));
		double d = distance(a, b);
		if (d <= SAME_PLACE) {
			return "";
		}
		List<Plan> ps = plans(store, a, b, to.optString("name"));
		String way = ps.isEmpty() ? "约" + Math.round(d / 1000) + "公里，没有合适的公交或地铁，建议打车前往" : ps.get(0).caption;
		return "从<C>" + from.optString("name") + "</C>出发，" + way;
	}

	/**
	 * @return 一个确定的地点{name, point}：车站或其他地点（远程标识或名称），或一个点"lng,lat[,acc]"（名称为"你的位置"）；
	 *         其他（如城市、关键字）为null
	 */
	static JSONObject place(Store store, String text) {
		if (isBlank(text)) {
			return null;
		}
		double[] p = point(text);
		if (p != null) {
			return SystemHandlers.json("name", "你的位置", "point", p[0] + "," + p[1]);
		}
		String r = remote(text);
		for (String table : new String[] { "stations", "pois" }) {
			for (JSONObject s : store.table(table)) {
				if (s.optString("id").equals(r) || s.optString("name").equals(text.trim())) {
					return s;
				}
			}
		}
		return null;
	}

	/** @return UniteId文本的远程标识（服务端的id）；不是UniteId文本时为原文 */
	static String remote(String id) {
		UniteId uid = UniteId.valueOf(id);
		return uid == null ? null : uid.getRemoteId();
	}

	static JSONObject findOrNull(Store store, String table, String id) {
		for (JSONObject s : store.table(table)) {
			if (s.optString("id").equals(id)) {
				return s;
			}
		}
		return null;
	}

	static long round10(double d) {
		return Math.round(d / 10) * 10;
	}

	static String join(List<String> ss, String sep) {
		StringBuilder sb = new StringBuilder();
		for (String s : ss) {
			sb.append(sb.length() == 0 ? "" : sep).append(s);
		}
		return sb.toString();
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
		List<JSONObject> images = images(store, "station", remote);
		m.put("default_image", Variant.valueOf(images.isEmpty() ? null : images.get(0).optString("id")));
		m.put("image_num", Variant.valueOf(images.size()));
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
