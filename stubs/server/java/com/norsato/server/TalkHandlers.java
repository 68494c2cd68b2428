package com.norsato.server;

import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.ticket.Order;
import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.NameItem;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.util.Misc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 线圈里的交流：群聊、问答（求助和回答）、坐车点评（签到、发表、点赞），以及坐车助手（客服和车队的咨询）。
 * 别人要通过轮询（poll）知道的事排入pushes表（SystemHandlers.queue）：群聊消息（chat，发给线圈的其他线粉）、
 * 问题有了回答（appealrelpy）、回答被采纳（relpyaccept）、点评被赞（commentpraise）、咨询的答复
 * （consultrelpy、carrierrelpy，问订单时为orderstatus）。
 * <p>
 * 表（种子seed-sns.json，其后是应用发来的）：
 * <ul>
 * <li>chats：群聊消息{id, group, user（用户id）, content, image（图片id）, time}；</li>
 * <li>appeals：问题{id, group, user, subject, content, time, state, accept（采纳的回答的标识）, images}；</li>
 * <li>appeal_replies：回答{id, appeal, user, content, time, state（4已采纳）, images}；</li>
 * <li>comments：点评{id, group, route, coach, user, content, time, start, arrive（签到的时间）, station, bus,
 * serve（1-5分）, tags, praisers（点赞的用户id）}；</li>
 * <li>signins：签到{id, user, ref（线路或班次）, route, is_start, station（车站id，即回答的gis id）, point, time}；</li>
 * <li>carriers：车队{id, name, short_name}；</li>
 * <li>consult_answers：答复{keyword, answer, carrier（车队id，空为坐车助手）}，问话含keyword时答复；</li>
 * <li>consult_talks：咨询{id, user, carrier, content, time}。</li>
 * </ul>
 * 上传的图片存为以图片id（"imgN@ImageInfo@imgN"，声明了类型：群聊内容是这样的标识时客户端当作图片）为名的文件，
 * 记入talk_images{id, user, name（文件名）, kind（用处）}；问题和回答的图片以ImageInfo的字符串形式发给客户端。
 */
class TalkHandlers {
	/** 问答、回答和点评列表的每页条数（各界面的PAGESIZE），页从1起 */
	static final int PAGE_SIZE = 15;
	/** 签到时离车站的最远距离（米） */
	static final double SIGN_DISTANCE = 3000;
	/** 坐车助手（小圈）的车队id（ConsultParams） */
	static final String ASSISTANT = "norsato0001";
	/** 发表点评得到的贡献值 */
	static final int COMMENT_CONTRIBUTE = 30;

	static void register(Server server) {
		// 群聊：文字（content）或图片（image，回答图片id）；线粉才能说话，消息推给线圈的其他线粉
		server.register("groupChat", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SnsHandlers.me(store, account);
				JSONObject g = SnsHandlers.group(store, params.get("id").getString());
				if (SnsHandlers.fan(store, me, g) == null) {
					throw new Failure(2, "加入线圈才能和线粉们聊天");
				}
				Object image = params.get("image").getObject();
				String content = params.get("content").getString();
				if (image == null && Misc.isEmpty(Misc.toString(content).trim())) {
					throw new Failure(2, "不能发送空消息");
				}
				synchronized (store) {
					String iid = image == null ? null : saveImage(store, me, image, "chat");
					List<JSONObject> chats = store.table("chats");
					String id = "c" + (chats.size() + 1);
					chats.add(SystemHandlers.json("id", id, "group", g.optString("id"), "user", me.optString("id"), "content",
							image == null ? content : null, "image", iid, "time", Misc.formatCompactGMT(new Date())));
					for (JSONObject f : store.table("fans")) {
						JSONObject u = f.optString("group").equals(g.optString("id")) ? SnsHandlers.owner(store, f) : null;
						if (u != null && !u.optString("id").equals(me.optString("id"))) {
							push(store, u.optString("id"), "chat", "G", iid == null ? content : iid, g.optString("id"),
									TrafficHandlers.id(id, "ChatRecord"), me.optString("id"));
						}
					}
					return iid;
				}
			}
		});
		// 一条群聊消息（推送中的标识）；没有时为null
		server.register("loadChatRecord", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				synchronized (store) {
					JSONObject c = SystemHandlers.find(store.table("chats"), "id", SnsHandlers.remote(params.get("id").getString()));
					return c == null ? null : chatRecord(store, c);
				}
			}
		});
		// 一个用户（群聊推送的from）；没有时为null
		server.register("loadUserMsg", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				synchronized (store) {
					JSONObject u = SystemHandlers.find(store.table("users"), "id", SnsHandlers.remote(params.get("id").getString()));
					return u == null ? null : SystemHandlers.userRecord(u);
				}
			}
		});
		// 线圈的问题，新的在前
		server.register("groupAppealList", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject g = SnsHandlers.group(store, params.get("id").getString());
				synchronized (store) {
					List<JSONObject> ls = rows(store, "appeals", "group", g.optString("id"));
					Collections.sort(ls, SystemHandlers.by("time", true));
					List<Mapped> result = new ArrayList<Mapped>();
					for (JSONObject a : page(ls, params.get("page").getInt())) {
						result.add(appeal(store, a));
					}
					return result;
				}
			}
		});
		// 提问：线粉才能提问，可带一张图片
		server.register("routeAppeal", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SnsHandlers.me(store, account);
				JSONObject g = SnsHandlers.group(store, params.get("id").getString());
				if (SnsHandlers.fan(store, me, g) == null) {
					throw new Failure(2, "加入线圈才能提问");
				}
				String content = Misc.toString(params.get("content").getString()).trim();
				if (content.length() == 0) {
					throw new Failure(2, "内容不能为空");
				}
				Object image = params.get("image").getObject();
				synchronized (store) {
					List<JSONObject> appeals = store.table("appeals");
					JSONArray images = new JSONArray();
					if (image != null) {
						images.put(saveImage(store, me, image, "appeal"));
					}
					JSONObject a = SystemHandlers.json("id", "a" + (appeals.size() + 1), "group", g.optString("id"), "user",
							me.optString("id"), "subject", params.get("title").getString(), "content", content, "time",
							Misc.formatCompactGMT(new Date()), "state", 1, "images", images);
					appeals.add(a);
					SnsHandlers.put(g, "appeal_num", g.optInt("appeal_num") + 1);
					return appeal(store, a);
				}
			}
		});
		// 问题的一张图片：只有提问的人能上传
		server.register("uploadAppealImage", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SnsHandlers.me(store, account);
				synchronized (store) {
					JSONObject a = row(store, "appeals", params.get("id").getString(), "没有这个问题");
					if (!a.optString("user").equals(me.optString("id"))) {
						throw new Failure(2, "只能给自己的问题上传图片");
					}
					a.optJSONArray("images").put(saveImage(store, me, params.get("image").getObject(), "appeal"));
				}
				return null;
			}
		});
		// 一个问题（系统消息中的标识）
		server.register("loadAppealMsg", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					return appeal(store, row(store, "appeals", params.get("id").getString(), "这个问题不存在了"));
				}
			}
		});
		// 问题的回答，先回答的在前
		server.register("appealReplyList", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					JSONObject a = row(store, "appeals", params.get("id").getString(), "这个问题不存在了");
					List<JSONObject> ls = rows(store, "appeal_replies", "appeal", a.optString("id"));
					Collections.sort(ls, SystemHandlers.by("time", false));
					List<Mapped> result = new ArrayList<Mapped>();
					for (JSONObject r : page(ls, params.get("page").getInt())) {
						result.add(reply(store, r));
					}
					return result;
				}
			}
		});
		// 回答：线粉才能回答；告诉提问的人
		server.register("replyAppeal", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SnsHandlers.me(store, account);
				String content = Misc.toString(params.get("content").getString()).trim();
				synchronized (store) {
					JSONObject a = row(store, "appeals", params.get("id").getString(), "这个问题不存在了");
					if (SnsHandlers.fan(store, me, SnsHandlers.group(store, a.optString("group"))) == null) {
						throw new Failure(2, "加入线圈才能回答");
					}
					if (content.length() == 0) {
						throw new Failure(2, "内容不能为空");
					}
					List<JSONObject> replies = store.table("appeal_replies");
					JSONObject r = SystemHandlers.json("id", "ar" + (replies.size() + 1), "appeal", a.optString("id"), "user",
							me.optString("id"), "content", content, "time", Misc.formatCompactGMT(new Date()), "state", 1, "images",
							new JSONArray());
					replies.add(r);
					if (!a.optString("user").equals(me.optString("id"))) {
						SystemHandlers.queue(store, a.optString("user"), "appealrelpy", "P",
								me.optString("nick_name") + "回答了你的问题：" + content, TrafficHandlers.id(a.optString("id"), "AppealMessage"));
					}
					return reply(store, r);
				}
			}
		});
		// 回答的一张图片：只有回答的人能上传
		server.register("uploadReplyImage", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SnsHandlers.me(store, account);
				synchronized (store) {
					JSONObject r = row(store, "appeal_replies", params.get("id").getString(), "没有这个回答");
					if (!r.optString("user").equals(me.optString("id"))) {
						throw new Failure(2, "只能给自己的回答上传图片");
					}
					r.optJSONArray("images").put(saveImage(store, me, params.get("image").getObject(), "reply"));
				}
				return null;
			}
		});
		// 采纳回答：只有提问的人能采纳，每个问题一次，不能采纳自己的；告诉回答的人
		server.register("adoptReply", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SnsHandlers.me(store, account);
				synchronized (store) {
					JSONObject r = row(store, "appeal_replies", params.get("id").getString(), "没有这个回答");
					JSONObject a = SystemHandlers.find(store.table("appeals"), "id", r.optString("appeal"));
					if (!a.optString("user").equals(me.optString("id"))) {
						throw new Failure(2, "只有提问的人才能采纳回答");
					}
					if (a.has("accept")) {
						throw new Failure(2, "这个问题已经采纳过回答了");
					}
					if (r.optString("user").equals(me.optString("id"))) {
						throw new Failure(2, "不能采纳自己的回答");
					}
					SnsHandlers.put(a, "accept", TrafficHandlers.id(r.optString("id"), "AppealReply"));
					SnsHandlers.put(r, "state", 4);
					SystemHandlers.queue(store, r.optString("user"), "relpyaccept", "P",
							me.optString("nick_name") + "采纳了你的回答：" + r.optString("content"),
							TrafficHandlers.id(a.optString("id"), "AppealMessage"));
				}
				return null;
			}
		});
		// 签到：离线路（或班次的线路）的出发站（is_start 1）或终点站足够近时回答车站id
		server.register("signIn", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SnsHandlers.me(store, account);
				String ref = SnsHandlers.remote(params.get("id").getString());
				JSONObject route = params.get("is_coach").getInt() == 1 ? TicketHandlers.routeOf(store, ref)
						: TrafficHandlers.findOrNull(store, "routes", ref);
				if (route == null) {
					throw new Failure(2, "没有这条线路");
				}
				boolean start = params.get("is_start").getInt() == 1;
				String point = params.get("point").getString();
				synchronized (store) {
					JSONObject s = SystemHandlers.find(store.table("stations"), "id", route.optString(start ? "start" : "end"));
					double[] p = SystemHandlers.lngLat(point), q = SystemHandlers.lngLat(s.optString("point"));
					if (p == null || meters(p, q) > SIGN_DISTANCE) {
						throw new Failure(2, "请到" + s.optString("name") + (start ? "再进行出发签到" : "再进行抵达签到"));
					}
					List<JSONObject> signins = store.table("signins");
					signins.add(SystemHandlers.json("id", "s" + (signins.size() + 1), "user", me.optString("id"), "ref", ref,
							"route", route.optString("id"), "is_start", start, "station", s.optString("id"), "point", point, "time",
							Misc.formatCompactGMT(new Date())));
					return s.optString("id");
				}
			}
		});
		// 发表点评：要有这次乘车的出发和抵达签到，三项都评了分；线圈的点评数加一，线粉得贡献值
		server.register("releaseComment", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SnsHandlers.me(store, account);
				JSONObject g = SnsHandlers.group(store, params.get("id").getString());
				String rid = SnsHandlers.remote(params.get("rid").getString()), cid = SnsHandlers.remote(params.get("cid").getString());
				String ref = Misc.isEmpty(rid) ? cid : rid;
				synchronized (store) {
					JSONObject start = signin(store, me, ref, true, params.get("start_gis").getString());
					JSONObject arrive = signin(store, me, ref, false, params.get("dest_gis").getString());
					if (start == null || arrive == null) {
						throw new Failure(2, "需要完成出发签到和抵达签到才能提交点评");
					}
					String content = Misc.toString(params.get("content").getString()).trim();
					if (content.length() == 0) {
						throw new Failure(2, "写点东西吧");
					}
					int station = params.get("station_score").getInt(), bus = params.get("bus_score").getInt(),
							serve = params.get("serve_score").getInt();
					if (!score(station) || !score(bus) || !score(serve)) {
						throw new Failure(2, "请给站场、车辆和服务评分");
					}
					String[] tags = params.get("lables").getIdArray();
					List<JSONObject> comments = store.table("comments");
					comments.add(SystemHandlers.json("id", "cm" + (comments.size() + 1), "group", g.optString("id"), "route",
							start.optString("route"), "coach", Misc.isEmpty(rid) ? cid : null, "user", me.optString("id"), "content",
							content, "time", Misc.formatCompactGMT(new Date()), "start", start.optString("time"), "arrive",
							arrive.optString("time"), "station", station, "bus", bus, "serve", serve, "tags",
							new JSONArray(Arrays.asList(tags == null ? new String[0] : tags)), "praisers", new JSONArray()));
					SnsHandlers.put(g, "comment_num", g.optInt("comment_num") + 1);
					JSONObject f = SnsHandlers.fan(store, me, g);
					if (f != null) {
						SnsHandlers.put(f, "contribute", f.optInt("contribute") + COMMENT_CONTRIBUTE);
					}
				}
				return null;
			}
		});
		// 线圈的点评，新的在前
		server.register("groupCommentList", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject g = SnsHandlers.group(store, params.get("id").getString());
				return comments(store, "group", g.optString("id"), params.get("page").getInt());
			}
		});
		// 线路的点评，新的在前
		server.register("commentsOfRoute", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				return comments(store, "route", SnsHandlers.remote(params.get("id").getString()), params.get("page").getInt());
			}
		});
		// 一条点评（系统消息中的标识）
		server.register("loadCommentMsg", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					return comment(store, row(store, "comments", params.get("id").getString(), "这条点评不存在了"));
				}
			}
		});
		// 赞一条点评：不能赞自己的，每人一次；告诉点评的人
		server.register("supportToPraise", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SnsHandlers.me(store, account);
				synchronized (store) {
					JSONObject c = row(store, "comments", params.get("commId").getString(), "这条点评不存在了");
					if (c.optString("user").equals(me.optString("id"))) {
						throw new Failure(2, "不能赞自己的点评");
					}
					JSONArray praisers = c.optJSONArray("praisers");
					for (int i = 0; i < praisers.length(); i++) {
						if (praisers.optString(i).equals(me.optString("id"))) {
							throw new Failure(2, "你已经赞过这条点评了");
						}
					}
					praisers.put(me.optString("id"));
					SystemHandlers.queue(store, c.optString("user"), "commentpraise", "P", me.optString("nick_name") + "赞了你的点评",
							TrafficHandlers.id(c.optString("id"), "Comment"));
				}
				return null;
			}
		});
		// 向坐车助手咨询：记下问话，回答ConsultTalk；问到自己的订单号时答复订单的状态（orderstatus），
		// 含答复表的关键字时答复（consultrelpy）
		server.register("createCSCheckTalk", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SnsHandlers.me(store, account);
				String content = consult(params);
				synchronized (store) {
					JSONObject t = talk(store, me, null, content);
					JSONObject order = null;
					for (JSONObject o : store.table("orders")) {
						if (o.optString("owner").equals(me.optString("id")) && content.contains(o.optString("number"))) {
							order = o;
						}
					}
					if (order != null) {
						NameItem state = NameItem.findById(order.optInt("state"), Order.ORDER_STATE_All);
						SystemHandlers.queue(store, me.optString("id"), "orderstatus", "P", "订单" + order.optString("number") + "："
								+ (state == null ? "处理中" : state.name) + "，点击查看订单详情", order.optString("id"));
					} else {
						answer(store, me, null, content);
					}
					return consultTalk(store, t);
				}
			}
		});
		// 向车队咨询：回答"success"；含车队答复表的关键字时车队答复（carrierrelpy）
		server.register("carrierConsultTalk", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject me = SnsHandlers.me(store, account);
				String content = consult(params);
				synchronized (store) {
					JSONObject c = row(store, "carriers", params.get("carrier").getString(), "没有这个车队");
					talk(store, me, c.optString("id"), content);
					answer(store, me, c.optString("id"), content);
				}
				return "success";
			}
		});
		// 车队（车队答复中的标识）
		server.register("loadCarrierMsg", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					return carrier(row(store, "carriers", params.get("id").getString(), "没有这个车队"));
				}
			}
		});
	}

	/** @return 咨询的问话 */
	static String consult(Mapped params) throws Failure {
		String content = Misc.toString(params.get("content").getString()).trim();
		if (content.length() == 0) {
			throw new Failure(2, "请输入咨询内容");
		}
		return content;
	}

	/** 记下一次咨询 */
	static JSONObject talk(Store store, JSONObject me, String carrier, String content) {
		List<JSONObject> talks = store.table("consult_talks");
		JSONObject t = SystemHandlers.json("id", "ct" + (talks.size() + 1), "user", me.optString("id"), "carrier", carrier,
				"content", content, "time", Misc.formatCompactGMT(new Date()));
		talks.add(t);
		return t;
	}

	/** 问话含答复表（carrier的）的关键字时，把答复推给问的人 */
	static void answer(Store store, JSONObject me, String carrier, String content) {
		for (JSONObject a : store.table("consult_answers")) {
			if (Misc.toString(carrier).equals(a.optString("carrier")) && content.contains(a.optString("keyword"))) {
				if (carrier == null) {
					SystemHandlers.queue(store, me.optString("id"), "consultrelpy", "P", a.optString("answer"), null);
				} else {
					SystemHandlers.queue(store, me.optString("id"), "carrierrelpy", "P", a.optString("answer"), carrier);
				}
				return;
			}
		}
	}

	/**
	 * 排一条推送，消息的id和发送人由调用者给出（群聊：推送的id是消息的标识，from是说话的用户id）。
	 */
	static void push(Store store, String to, String subject, String type, String content, String reference, String id,
			String from) {
		List<JSONObject> pushes = store.table("pushes");
		SystemHandlers.queue(store, to, subject, type, content, reference);
		JSONObject p = pushes.get(pushes.size() - 1);
		SnsHandlers.put(p, "id", id);
		SnsHandlers.put(p, "from", from);
	}

	/** 存一张上传的图片，kind是它的用处（chat、appeal、reply） @return 图片id */
	static String saveImage(Store store, JSONObject me, Object image, String kind) throws Failure {
		if (!(image instanceof byte[]) || ((byte[]) image).length == 0) {
			throw new Failure(2, "没有图片");
		}
		List<JSONObject> images = store.table("talk_images");
		String id = TrafficHandlers.id("img" + (images.size() + 1), "ImageInfo");
		images.add(SystemHandlers.json("id", id, "user", me.optString("id"), "name", id, "kind", kind));
		store.putFile(id, (byte[]) image);
		return id;
	}

	/** @return 标识（远程部分）对应的行 */
	static JSONObject row(Store store, String table, String id, String missing) throws Failure {
		JSONObject r = SystemHandlers.find(store.table(table), "id", SnsHandlers.remote(id));
		if (r == null) {
			throw new Failure(2, missing);
		}
		return r;
	}

	/** @return 表中key为value的行 */
	static List<JSONObject> rows(Store store, String table, String key, String value) {
		List<JSONObject> ls = new ArrayList<JSONObject>();
		for (JSONObject r : store.table(table)) {
			if (r.optString(key).equals(value)) {
				ls.add(r);
			}
		}
		return ls;
	}

	/** @return 第page页（从1起） */
	static List<JSONObject> page(List<JSONObject> ls, int page) {
		int from = Math.max(0, (page - 1) * PAGE_SIZE);
		return from >= ls.size() ? Collections.<JSONObject> emptyList() : ls.subList(from, Math.min(ls.size(), from + PAGE_SIZE));
	}

	/** @return 用户这次乘车（ref）的签到，车站为station；没有时为null */
	static JSONObject signin(Store store, JSONObject me, String ref, boolean start, String station) {
		for (JSONObject s : store.table("signins")) {
			if (s.optString("user").equals(me.optString("id")) && s.optString("ref").equals(ref)
					&& s.optBoolean("is_start") == start && s.optString("station").equals(station)) {
				return s;
			}
		}
		return null;
	}

	static boolean score(int s) {
		return s >= 1 && s <= 5;
	}

	/** @return 两点（经度,纬度）间的大约距离（米） */
	static double meters(double[] a, double[] b) {
		double dx = (a[0] - b[0]) * 111320 * Math.cos(Math.toRadians((a[1] + b[1]) / 2));
		double dy = (a[1] - b[1]) * 110540;
		return Math.sqrt(dx * dx + dy * dy);
	}

	static List<Mapped> comments(Store store, String key, String value, int page) {
		synchronized (store) {
			List<JSONObject> ls = rows(store, "comments", key, value);
			Collections.sort(ls, SystemHandlers.by("time", true));
			List<Mapped> result = new ArrayList<Mapped>();
			for (JSONObject c : page(ls, page)) {
				result.add(comment(store, c));
			}
			return result;
		}
	}

	/** @return 嵌入的User记录；没有这个用户时为空 */
	static Variant author(Store store, String userId) {
		JSONObject u = SystemHandlers.find(store.table("users"), "id", userId);
		return Variant.valueOf(u == null ? null : SystemHandlers.userRecord(u), Metatype.MAPPED);
	}

	/** @return 图片id对应的ImageInfo的字符串形式（id、上传的用户、文件名、描述、用处） */
	static Variant imageInfos(Store store, JSONArray ids) {
		String[] ss = new String[ids.length()];
		for (int i = 0; i < ss.length; i++) {
			JSONObject img = SystemHandlers.find(store.table("talk_images"), "id", ids.optString(i));
			ImageInfo info = new ImageInfo();
			info.setImageId(img.optString("id"));
			info.setOwner(img.optString("user"));
			info.setResourceName(img.optString("name"));
			info.setType(img.optString("kind"));
			ss[i] = info.toString();
		}
		return Variant.valueOf(ss, Metatype.ARRAY_STRING);
	}

	static Variant strings(JSONArray a) {
		return Variant.valueOf(TrafficHandlers.strings(a), Metatype.ARRAY_STRING);
	}

	/** @return ChatMessage记录（推来的消息，未读） */
	static Mapped chatRecord(Store store, JSONObject c) {
		RawMapped m = new RawMapped(Metadata.valueOf("ChatMessage"));
		m.put("id", Variant.valueOf(TrafficHandlers.id(c.optString("id"), "ChatRecord")));
		m.put("user", author(store, c.optString("user")));
		m.put("content", Variant.valueOf(c.optString("content", null)));
		m.put("create_time", Variant.valueOf(Misc.parseDate(c.optString("time"))));
		m.put("route_group", Variant.valueOf(c.optString("group")));
		m.put("readed", Variant.valueOf(0));
		m.put("image", Variant.valueOf(c.optString("image", null)));
		m.put("type", Variant.valueOf(2));
		m.put("send_state", Variant.valueOf(0));
		return m;
	}

	/** @return Appeal记录：回答数、采纳的回答和图片 */
	static Mapped appeal(Store store, JSONObject a) {
		RawMapped m = new RawMapped(Metadata.valueOf("Appeal"));
		m.put("id", Variant.valueOf(TrafficHandlers.id(a.optString("id"), "AppealMessage")));
		m.put("user", author(store, a.optString("user")));
		m.put("content", Variant.valueOf(a.optString("content")));
		m.put("release_time", Variant.valueOf(Misc.parseDate(a.optString("time"))));
		m.put("replay_total", Variant.valueOf(rows(store, "appeal_replies", "appeal", a.optString("id")).size()));
		m.put("subject", Variant.valueOf(a.optString("subject", null)));
		m.put("state", Variant.valueOf(a.optInt("state", 1)));
		m.put("accept_id", Variant.valueOf(a.optString("accept", null)));
		m.put("images", imageInfos(store, a.optJSONArray("images")));
		m.put("xianquan", Variant.valueOf(a.optString("group")));
		return m;
	}

	/** @return AppealReply记录 */
	static Mapped reply(Store store, JSONObject r) {
		RawMapped m = new RawMapped(Metadata.valueOf("AppealReply"));
		m.put("id", Variant.valueOf(TrafficHandlers.id(r.optString("id"), "AppealReply")));
		m.put("appeal_id", Variant.valueOf(TrafficHandlers.id(r.optString("appeal"), "AppealMessage")));
		m.put("user", author(store, r.optString("user")));
		m.put("content", Variant.valueOf(r.optString("content")));
		m.put("reply_time", Variant.valueOf(Misc.parseDate(r.optString("time"))));
		m.put("state", Variant.valueOf(r.optInt("state", 1)));
		m.put("images", imageInfos(store, r.optJSONArray("images")));
		return m;
	}

	/** 点评中乘车时间的写法（北京时间） */
	static SimpleDateFormat rideTime() {
		SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
		f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return f;
	}

	/**
	 * @return Comment记录：总分score是三项平均的十倍，desc是签到的时间，ref_name是线路名
	 */
	static Mapped comment(Store store, JSONObject c) {
		RawMapped m = new RawMapped(Metadata.valueOf("Comment"));
		m.put("id", Variant.valueOf(TrafficHandlers.id(c.optString("id"), "Comment")));
		m.put("user", author(store, c.optString("user")));
		m.put("routegroup_id", Variant.valueOf(c.optString("group")));
		m.put("create_time", Variant.valueOf(Misc.parseDate(c.optString("time"))));
		m.put("content", Variant.valueOf(c.optString("content")));
		int station = c.optInt("station"), bus = c.optInt("bus"), serve = c.optInt("serve");
		m.put("bus_score", Variant.valueOf(bus));
		m.put("station_service", Variant.valueOf(station));
		m.put("serve", Variant.valueOf(serve));
		m.put("score", Variant.valueOf(Math.round((station + bus + serve) * 10 / 3f)));
		Date start = Misc.parseDate(c.optString("start", null)), arrive = Misc.parseDate(c.optString("arrive", null));
		m.put("desc", Variant.valueOf(start == null || arrive == null ? null
				: rideTime().format(start) + "出发，" + rideTime().format(arrive).substring(6) + "抵达"));
		m.put("praise_num", Variant.valueOf(c.optJSONArray("praisers").length()));
		m.put("lables", strings(c.optJSONArray("tags")));
		JSONObject route = SystemHandlers.find(store.table("routes"), "id", c.optString("route"));
		m.put("ref_name", Variant.valueOf(route == null ? null : route.optString("name")));
		return m;
	}

	/** @return ConsultTalk记录：用户的问话 */
	static Mapped consultTalk(Store store, JSONObject t) {
		RawMapped m = new RawMapped(Metadata.valueOf("ConsultTalk"));
		m.put("id", Variant.valueOf(TrafficHandlers.id(t.optString("id"), "ConsultTalk")));
		m.put("sender", author(store, t.optString("user")));
		JSONObject c = SystemHandlers.find(store.table("carriers"), "id", t.optString("carrier", null));
		m.put("carrier", Variant.valueOf(c == null ? null : carrier(c), Metatype.MAPPED));
		m.put("command", Variant.valueOf(0));
		m.put("cmdobjid", Variant.valueOf(null, Metatype.ARRAY_STRING));
		m.put("command_subj", Variant.valueOf((String) null));
		m.put("content", Variant.valueOf(t.optString("content")));
		m.put("create_time", Variant.valueOf(Misc.parseDate(t.optString("time"))));
		m.put("image", Variant.valueOf((String) null));
		m.put("type", Variant.valueOf(1));
		m.put("send_state", Variant.valueOf(1));
		m.put("readed", Variant.valueOf(1));
		m.put("isguidemsg", Variant.valueOf(0));
		return m;
	}

	/** @return Carrier记录 */
	static Mapped carrier(JSONObject c) {
		RawMapped m = new RawMapped(Metadata.valueOf("Carrier"));
		m.put("id", Variant.valueOf(TrafficHandlers.id(c.optString("id"), "Carrier")));
		m.put("name", Variant.valueOf(c.optString("name")));
		m.put("short_name", Variant.valueOf(c.optString("short_name")));
		m.put("logo_id", Variant.valueOf(c.optString("logo", null)));
		m.put("logo_modified", Variant.valueOf((Date) null));
		m.put("timestamp", Variant.valueOf((Date) null));
		return m;
	}
}
