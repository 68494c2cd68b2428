package com.norsato.server;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.util.Misc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动和各标签页首先加载的方法，以及广告的HTTP接口（/promo/，在同一个HTTP服务上）。
 * <p>
 * 表（种子seed-system.json，其后是应用发来的）：
 * <ul>
 * <li>maps：城市（客户端的GisMap）{id,n,py,p,v,k,c}和它的修改时间updated（紧凑GMT）；</li>
 * <li>versions：发布的版本{version,url,content}；</li>
 * <li>adverts：广告{id,name,url,position,city,picture}，picture是类路径上的图片文件；推荐的应用也在这里
 * （position 304），另有versions（包名）、appmark（启动的Activity）、summary、systemmark（系统，1为Android）；</li>
 * <li>groups：线圈（RouteGroup的字段，conductor为用户id），另有start/dest（起止城市）、
 * promo_price/promo_caption（线粉优惠）；种子在seed-sns.json（SnsHandlers）；</li>
 * <li>fans：线粉{account,group}（TrafficHandlers、SnsHandlers也用）：账户关注的线圈；</li>
 * <li>pushes：待推送的消息{to（用户id）,id,subject,type（"P"/"G"/"B"）,content,from,reference,
 * expiry,sendTime,timestamp}，poll取走；queue排入；</li>
 * <li>users：用户（User的字段，UserHandlers的表），按login_name、token_login_name或session_id找账户的用户；</li>
 * <li>activations：statActvation/statUpdate记下的激活{account,point,isold,from（升级前的版本）,time}。</li>
 * </ul>
 */
class SystemHandlers {
	/** 没有消息时poll等待的最长时间（客户端的长轮询读超时是300秒） */
	static final long POLL_HOLD = 240 * 1000L;
	/** 推荐的每一类最多几个线圈 */
	static final int RECOMMEND_SIZE = 5;

	static void register(final Server server) {
		// 城市：客户端的last比城市的修改时间早时回答"时间-城市JSON"，否则只回答时间
		server.register("getMaps", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				Date last = params.get("last").getDate();
				boolean visibleOnly = params.get("visible").getInt() == 1;
				Date updated = new Date(0L);
				JSONArray cities = new JSONArray();
				for (JSONObject c : store.table("maps")) {
					Date d = Misc.parseDate(c.optString("updated"));
					if (d != null && d.after(updated)) {
						updated = d;
					}
					if (!visibleOnly || c.optInt("v") == 1) {
						cities.put(json("id", c.opt("id"), "n", c.opt("n"), "py", c.opt("py"), "p", c.opt("p"), "v", c.opt("v"),
								"k", c.opt("k"), "c", c.opt("c")));
					}
				}
				String date = Misc.formatCompactGMT(updated);
				return last == null || last.before(updated) ? date + "-" + cities : date;
			}
		});
		// 新版本：版本表中比客户端新的最高版本的下载地址（带version和content），没有时为""
		server.register("getNewVersion", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				JSONObject newest = null;
				String version = params.get("version").getString();
				for (JSONObject v : store.table("versions")) {
					if (compareVersion(v.optString("version"), newest == null ? version : newest.optString("version")) > 0) {
						newest = v;
					}
				}
				return newest == null ? "" : newest.optString("url") + "?version=" + encode(newest.optString("version"))
						+ "&content=" + encode(newest.optString("content"));
			}
		});
		// 广告接口的基址：本服务
		server.register("getAdvLink", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				return "http://127.0.0.1:" + server.m_Http.getAddress().getPort();
			}
		});
		// 激活（首次使用这个版本）和升级（version为升级前的版本）：记下
		Handler activation = new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				JSONObject row = json("account", account, "point", params.get("point").getString(), "isold",
						"isold".equals(params.get("isolderversion").getString()), "from", params.get("version").getString(),
						"time", Misc.formatCompactGMT(new Date()));
				synchronized (store) {
					store.table("activations").add(row);
				}
				return null;
			}
		};
		server.register("statActvation", activation);
		server.register("statUpdate", activation);
		// 用户关注的线圈
		server.register("favorRoutes", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				List<Mapped> ls = new ArrayList<Mapped>();
				for (JSONObject g : followed(store, params.get("id").getString())) {
					ls.add(routeGroup(store, g));
				}
				return ls;
			}
		});
		// 长轮询：取走账户的用户的待推送消息（按timestamp）；没有时等待，至多POLL_HOLD后回答null
		server.register("poll", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				JSONObject user = user(store, account);
				String to = user == null ? null : user.optString("id");
				long end = System.currentTimeMillis() + POLL_HOLD;
				List<Mapped> ls = new ArrayList<Mapped>();
				while (ls.isEmpty() && System.currentTimeMillis() < end) {
					synchronized (store) {
						List<JSONObject> queued = new ArrayList<JSONObject>();
						for (Iterator<JSONObject> it = store.table("pushes").iterator(); it.hasNext();) {
							JSONObject p = it.next();
							if (p.optString("to").equals(to)) {
								queued.add(p);
								it.remove();
							}
						}
						Collections.sort(queued, by("timestamp", false));
						for (JSONObject p : queued) {
							ls.add(pushMessage(p));
						}
					}
					if (ls.isEmpty()) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							return null;
						}
					}
				}
				if (ls.isEmpty()) {
					return null;
				}
				RawMapped m = new RawMapped(Metadata.valueOf("PushMessages"));
				m.put("list", Server.toVariant(ls));
				return m;
			}
		});
		// 登录用户的推荐：回程（关注的线圈反方向的）、可能喜欢（没关注的，线粉多的在前）、优惠、最新
		server.register("recommendXianQuan", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				JSONObject user = user(store, account);
				List<JSONObject> followed = user == null ? Collections.<JSONObject> emptyList()
						: followed(store, user.optString("id"));
				List<JSONObject> backs = new ArrayList<JSONObject>();
				List<JSONObject> likes = new ArrayList<JSONObject>();
				for (JSONObject g : online(store)) {
					if (followed.contains(g)) {
						continue;
					}
					likes.add(g);
					for (JSONObject f : followed) {
						if (g.optString("start").equals(f.optString("dest")) && g.optString("dest").equals(f.optString("start"))) {
							backs.add(g);
						}
					}
				}
				Collections.sort(likes, by("fans_amount", true));
				return recommend(store, backs, likes, promos(online(store)), newest(online(store)));
			}
		});
		// 未登录的推荐：优惠和最新，离point最近的城市出发的在前
		server.register("recommendXqByPoint", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				final String city = nearestCity(store, params.get("point").getString());
				List<JSONObject> groups = online(store);
				List<JSONObject> promos = promos(groups);
				List<JSONObject> news = newest(groups);
				if (city != null) {
					Comparator<JSONObject> near = new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject a, JSONObject b) {
							return (city.equals(b.optString("start")) ? 1 : 0) - (city.equals(a.optString("start")) ? 1 : 0);
						}
					};
					Collections.sort(promos, near);
					Collections.sort(news, near);
				}
				List<JSONObject> none = Collections.emptyList();
				return recommend(store, none, none, promos, news);
			}
		});
		// 点（pont）所在的城市：离它最近的车站的城市在maps表中的id；没有时为0
		server.register("tryGetLocalCity", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String city = nearestCity(store, params.get("pont").getString());
				synchronized (store) {
					JSONObject c = find(store.table("maps"), "n", city);
					return c == null ? 0 : c.optInt("id");
				}
			}
		});
		// 推荐线圈的优惠；没有优惠时价格为0
		server.register("recommendXqPromo", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject g = find(store.table("groups"), "id", params.get("groupid").getString());
				if (g == null) {
					throw new Failure(1, "没有这个线圈");
				}
				RawMapped m = new RawMapped(Metadata.valueOf("PromoXianQuan"));
				m.put("price", Variant.valueOf(g.optDouble("promo_price", 0)));
				m.put("promocaption", Variant.valueOf(g.optString("promo_caption")));
				return m;
			}
		});
		serveAdverts(server.m_Http, server.m_Store);
	}

	/**
	 * 广告（api.md §5.1）：表单POST，xianquanadvert.jspx按position（302再按homecity）回答广告列表的JSON，
	 * xianquanrecommendapp.jspx按position和sys（systemmark）回答推荐应用的列表，
	 * advertpic_aj.jspx按id回答广告（和推荐应用）图片的字节（没有这个广告时为空）。
	 */
	static void serveAdverts(HttpServer http, final Store store) {
		http.createContext("/promo/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					Map<String, String> form = form(ex.getRequestBody());
					String path = ex.getRequestURI().getPath();
					if (path.equals("/promo/xianquanadvert.jspx")) {
						JSONArray list = new JSONArray();
						int position = Misc.toInt(form.get("position"), 0);
						synchronized (store) {
							for (JSONObject ad : store.table("adverts")) {
								if (ad.optInt("position") == position
										&& (position != 302 || ad.optInt("city") == Misc.toInt(form.get("homecity"), 0))) {
									list.put(json("id", ad.optString("id"), "name", ad.optString("name"), "url", ad.optString("url")));
								}
							}
						}
						ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
						Server.answer(ex, 200, json("rs", "succ", "list", list).toString().getBytes("UTF-8"));
					} else if (path.equals("/promo/xianquanrecommendapp.jspx")) {
						JSONArray list = new JSONArray();
						int position = Misc.toInt(form.get("position"), 0);
						int sys = Misc.toInt(form.get("sys"), 0);
						synchronized (store) {
							for (JSONObject ad : store.table("adverts")) {
								if (ad.optInt("position") == position && ad.optInt("systemmark") == sys) {
									list.put(json("id", ad.optString("id"), "name", ad.optString("name"), "url", ad.optString("url"),
											"versions", ad.optString("versions"), "summary", ad.optString("summary"), "systemmark", sys,
											"appmark", ad.optString("appmark")));
								}
							}
						}
						ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
						Server.answer(ex, 200, json("rs", "succ", "list", list).toString().getBytes("UTF-8"));
					} else if (path.equals("/promo/advertpic_aj.jspx")) {
						JSONObject ad;
						synchronized (store) {
							ad = find(store.table("adverts"), "id", form.get("id"));
						}
						ex.getResponseHeaders().set("Content-Type", "image/png");
						Server.answer(ex, 200, ad == null ? new byte[0] : resource(ad.optString("picture")));
					} else {
						Server.answer(ex, 404, new byte[0]);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
					Server.answer(ex, 500, new byte[0]);
				} finally {
					ex.close();
				}
			}
		});
	}

	/**
	 * @return 类路径上的文件的字节（种子中的图片）；没有时为空
	 */
	static byte[] resource(String path) throws IOException {
		InputStream in = SystemHandlers.class.getResourceAsStream("/" + path);
		return in == null ? new byte[0] : read(in);
	}

	static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(read(in), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/**
	 * @return 账户（Z-KEY中的）的用户行；没有时为null
	 */
	static JSONObject user(Store store, String account) {
		synchronized (store) {
			for (JSONObject u : store.table("users")) {
				if (hasAccount(u, account)) {
					return u;
				}
			}
		}
		return null;
	}

	/**
	 * @return account是用户的账户之一：手机号（login_name）、验证码登录的token_login_name或微信登录的session_id
	 */
	static boolean hasAccount(JSONObject user, String account) {
		return account.length() > 0 && (account.equals(user.optString("login_name"))
				|| account.equals(user.optString("token_login_name")) || account.equals(user.optString("session_id")));
	}

	/**
	 * @return 用户（用户id）关注的线圈：用户的账户在fans表中的线圈（按关注的先后）
	 */
	static List<JSONObject> followed(Store store, String userId) {
		List<JSONObject> ls = new ArrayList<JSONObject>();
		synchronized (store) {
			JSONObject u = find(store.table("users"), "id", userId);
			for (JSONObject f : store.table("fans")) {
				if (u != null && hasAccount(u, f.optString("account"))) {
					JSONObject g = find(store.table("groups"), "id", f.optString("group"));
					if (g != null && !ls.contains(g)) {
						ls.add(g);
					}
				}
			}
		}
		return ls;
	}

	/**
	 * @return 在线（state 1）的线圈
	 */
	static List<JSONObject> online(Store store) {
		List<JSONObject> ls = new ArrayList<JSONObject>();
		synchronized (store) {
			for (JSONObject g : store.table("groups")) {
				if (g.optInt("state") == 1) {
					ls.add(g);
				}
			}
		}
		return ls;
	}

	/** 有优惠的线圈，优惠大的在前 */
	static List<JSONObject> promos(List<JSONObject> groups) {
		List<JSONObject> ls = new ArrayList<JSONObject>();
		for (JSONObject g : groups) {
			if (g.optDouble("promo_price", 0) > 0) {
				ls.add(g);
			}
		}
		Collections.sort(ls, by("promo_price", true));
		return ls;
	}

	/** 最新建的在前 */
	static List<JSONObject> newest(List<JSONObject> groups) {
		List<JSONObject> ls = new ArrayList<JSONObject>(groups);
		Collections.sort(ls, by("create_time", true));
		return ls;
	}

	/**
	 * @return 离point（"经度,纬度"）最近的车站的城市；point为空或没有车站时为null
	 */
	static String nearestCity(Store store, String point) {
		double[] p = lngLat(point);
		String city = null;
		double best = Double.MAX_VALUE;
		synchronized (store) {
			for (JSONObject s : store.table("stations")) {
				double[] q = lngLat(s.optString("point"));
				if (p != null && q != null) {
					double d = (p[0] - q[0]) * (p[0] - q[0]) + (p[1] - q[1]) * (p[1] - q[1]);
					if (d < best) {
						best = d;
						city = s.optString("city");
					}
				}
			}
		}
		return city;
	}

	static double[] lngLat(String point) {
		String[] parts = point == null ? new String[0] : point.split(",");
		if (parts.length < 2) {
			return null;
		}
		return new double[] { Misc.toDouble(parts[0], 0), Misc.toDouble(parts[1], 0) };
	}

	/**
	 * @return RecommendXianQuan记录，每一类至多RECOMMEND_SIZE个线圈
	 */
	static Mapped recommend(Store store, List<JSONObject> backs, List<JSONObject> likes, List<JSONObject> promos,
			List<JSONObject> news) {
		RawMapped m = new RawMapped(Metadata.valueOf("RecommendXianQuan"));
		m.put("backs", routeGroups(store, backs));
		m.put("likes", routeGroups(store, likes));
		m.put("promos", routeGroups(store, promos));
		m.put("news", routeGroups(store, news));
		return m;
	}

	static Variant routeGroups(Store store, List<JSONObject> groups) {
		List<Mapped> ls = new ArrayList<Mapped>();
		for (int i = 0; i < groups.size() && i < RECOMMEND_SIZE; i++) {
			ls.add(routeGroup(store, groups.get(i)));
		}
		return Server.toVariant(ls);
	}

	/**
	 * @return RouteGroup记录：MapperRouteGroup读的全部字段；线长（conductor）是嵌入的User，不知道时为空
	 */
	static Mapped routeGroup(Store store, JSONObject g) {
		RawMapped m = new RawMapped(Metadata.valueOf("RouteGroup"));
		m.put("id", Variant.valueOf(g.optString("id")));
		m.put("name", Variant.valueOf(g.optString("name")));
		m.put("appeal_num", Variant.valueOf(g.optInt("appeal_num")));
		m.put("comment_num", Variant.valueOf(g.optInt("comment_num")));
		JSONObject conductor;
		synchronized (store) {
			conductor = find(store.table("users"), "id", g.optString("conductor", null));
		}
		m.put("conductor", conductor == null ? Variant.valueOf(null, Metatype.MAPPED) : Variant.valueOf(userRecord(conductor), Metatype.MAPPED));
		m.put("contribute", Variant.valueOf(g.optInt("contribute")));
		m.put("contribute_inneed", Variant.valueOf(g.optInt("contribute_inneed")));
		m.put("create_time", Variant.valueOf(Misc.parseDate(g.optString("create_time"))));
		m.put("fans_amount", Variant.valueOf(g.optInt("fans_amount")));
		m.put("number", Variant.valueOf(g.optString("number")));
		m.put("state", Variant.valueOf(g.optInt("state")));
		m.put("comm_tags", Variant.valueOf(TrafficHandlers.strings(g.optJSONArray("comm_tags")), Metatype.ARRAY_STRING));
		m.put("usual_tags", Variant.valueOf(TrafficHandlers.strings(g.optJSONArray("usual_tags")), Metatype.ARRAY_STRING));
		return m;
	}

	/**
	 * @return 别人看到的User记录（不带密码）
	 */
	static Mapped userRecord(JSONObject u) {
		RawMapped m = new RawMapped(Metadata.valueOf("User"));
		for (String key : new String[] { "id", "info", "login_name", "token_login_name", "nick_name", "account", "icon",
				"name", "session_id" }) {
			m.put(key, Variant.valueOf(u.optString(key, null)));
		}
		m.put("psw", Variant.valueOf((String) null));
		m.put("login_date", Variant.valueOf((Date) null));
		m.put("img_update", Variant.valueOf(Misc.parseDate(u.optString("img_update", null))));
		m.put("att_count", Variant.valueOf(u.optInt("att_count")));
		m.put("token_login", Variant.valueOf(u.optInt("token_login")));
		m.put("p_timestamp", Variant.valueOf(u.optLong("p_timestamp")));
		return m;
	}

	/** 最后排入的消息的序号（消息的id和poll的游标timestamp），只增不减 */
	static long _LastPush;

	/**
	 * 给用户排一条待推送的消息，下一次poll取走。调用者持有store的锁。
	 *
	 * @param to
	 *            用户id
	 * @param subject
	 *            消息的类型名（PushMessage.TYPE_*的名字，如"feedbackrelpy"）
	 * @param type
	 *            "P"（点对点）、"G"（线圈）或"B"（广播）
	 * @param reference
	 *            消息附带的对象或网址，可为null
	 */
	static void queue(Store store, String to, String subject, String type, String content, String reference) {
		long stamp;
		synchronized (SystemHandlers.class) {
			stamp = _LastPush = Math.max(_LastPush + 1, System.currentTimeMillis());
		}
		store.table("pushes").add(json("to", to, "id", "push" + stamp, "subject", subject, "type", type, "content", content,
				"from", "$system", "reference", reference, "sendTime", Misc.formatCompactGMT(new Date()), "timestamp", stamp));
	}

	/**
	 * @return PushMessage记录
	 */
	static Mapped pushMessage(JSONObject p) {
		RawMapped m = new RawMapped(Metadata.valueOf("PushMessage"));
		m.put("id", Variant.valueOf(p.optString("id")));
		m.put("content", Variant.valueOf(p.optString("content")));
		m.put("expiry", Variant.valueOf(p.optInt("expiry")));
		m.put("from", Variant.valueOf(p.optString("from")));
		m.put("reference", Variant.valueOf(p.optString("reference", null)));
		m.put("sendTime", Variant.valueOf(Misc.parseDate(p.optString("sendTime"))));
		m.put("subject", Variant.valueOf(p.optString("subject")));
		m.put("timestamp", Variant.valueOf(p.optLong("timestamp")));
		m.put("type", Variant.valueOf((int) p.optString("type", "P").charAt(0)));
		return m;
	}

	/**
	 * @return 由键、值交替给出的JSON对象
	 */
	static JSONObject json(Object... keyValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				o.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static JSONObject find(List<JSONObject> table, String key, String value) {
		for (JSONObject row : table) {
			if (row.optString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	/** 按数值字段或文本字段排序；desc为true时大的在前 */
	static Comparator<JSONObject> by(final String key, final boolean desc) {
		return new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				Object x = a.opt(key);
				Object y = b.opt(key);
				int c = x instanceof Number && y instanceof Number ? Double.compare(((Number) x).doubleValue(),
						((Number) y).doubleValue()) : String.valueOf(x).compareTo(String.valueOf(y));
				return desc ? -c : c;
			}
		};
	}

	/**
	 * @return 点分的版本号逐段按数值比较
	 */
	static int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = (i < x.length ? Misc.toInt(x[i], 0) : 0) - (i < y.length ? Misc.toInt(y[i], 0) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
