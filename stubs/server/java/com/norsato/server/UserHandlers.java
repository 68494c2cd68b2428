/*
 * Handles account requests against the Store: register first copies each seeded user's psw into
 * the passcodes map under that user's login_name, then adds handlers for password and SMS-code
 * login, setting and resetting passwords, profile and icon updates, and listing, creating,
 * changing and removing a user's passengers. Codes are random six-digit strings that are only
 * written to the smscodes table, and the one checked is the last one recorded for that mobile.
 * Handlers that change a table or a user row do so while holding the store's lock.
 */
package com.norsato.server;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户的账户：密码登录、短信验证码登录、设置和重置密码、资料和头像、常用乘客。
 * <p>
 * 表（种子seed-user.json，其后是应用发来的）：
 * <ul>
 * <li>users：用户（User的字段，见SystemHandlers），另有psw = md5(密码)（应用以"1"登录时发的就是它）；
 * 手机号是login_name，验证码登录的账户是token_login_name（"sms_"+手机号），只用验证码登录过、
 * 没有密码的用户token_login为1；</li>
 * <li>smscodes：发出的验证码{mobile, code, time}（只记下，测试从这里读）；</li>
 * <li>passengers：常用乘客{id, owner（用户id）, name, id_card, mobile, timestamp}。</li>
 * </ul>
 * 密码的检查就是签名：有密码的用户的login_name -> psw放在Store.passcodes中，密码不对时
 * Server回答403。验证码登录后，账户token_login_name的passcode是md5(验证码)。
 */
class UserHandlers {
	static final Random RANDOM = new Random();

	static void register(Server server) {
		for (JSONObject u : server.m_Store.table("users")) {
			if (u.has("psw")) {
				server.m_Store.passcodes.put(u.optString("login_name"), u.optString("psw"));
			}
		}
		// 密码登录：签名已证明账户的密码
		server.register("login", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				return SystemHandlers.userRecord(me(store, account));
			}
		});
		// 发登录验证码：任何手机号
		server.register("smsCode", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				sendCode(store, mobile(params));
				return null;
			}
		});
		// 验证码登录：vertifyCode = md5(手机号+验证码)；新手机号成为只有验证码的用户
		server.register("loginWithCode", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String mobile = mobile(params);
				String code = code(store, mobile);
				if (code == null || !Misc.md5Hash(mobile + code).equals(params.get("vertifyCode").getString())) {
					throw new Failure(2, "验证码错误");
				}
				synchronized (store) {
					JSONObject u = SystemHandlers.find(store.table("users"), "login_name", mobile);
					if (u == null) {
						u = SystemHandlers.json("id", newId(store.table("users"), "u"), "login_name", mobile, "token_login", 1);
						store.table("users").add(u);
					}
					put(u, "token_login_name", "sms_" + mobile);
					store.passcodes.put(u.optString("token_login_name"), Misc.md5Hash(code));
					return SystemHandlers.userRecord(u);
				}
			}
		});
		// 验证码登录后设置密码和昵称：token = md5(md5(验证码)+手机号)
		server.register("passwordSetting", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject u = me(store, account);
				String mobile = u.optString("login_name");
				String code = code(store, mobile);
				if (code == null || !Misc.md5Hash(Misc.md5Hash(code) + mobile).equals(params.get("token").getString())) {
					throw new Failure(2, "验证码错误");
				}
				synchronized (store) {
					setPassword(store, u, params.get("psw").getString());
					String nickName = params.get("nick_name").getString();
					if (!Misc.isEmpty(nickName)) {
						put(u, "nick_name", nickName);
					}
					return SystemHandlers.userRecord(u);
				}
			}
		});
		// 退出时设置密码：verify是账户当前的passcode
		server.register("setPassword", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject u = me(store, account);
				if (!params.get("verify").getString().equals(store.passcodes.get(account))) {
					throw new Failure(2, "验证失败");
				}
				synchronized (store) {
					setPassword(store, u, params.get("pass").getString());
				}
				return null;
			}
		});
		// 发重置密码的验证码：只给注册了的手机号
		server.register("smsVerifyCode", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String mobile = mobile(params);
				synchronized (store) {
					if (SystemHandlers.find(store.table("users"), "login_name", mobile) == null) {
						throw new Failure(2, "该手机号还没有注册");
					}
				}
				sendCode(store, mobile);
				return null;
			}
		});
		// 重置密码：vcode = md5(手机号+验证码)
		server.register("resetPassword", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String mobile = mobile(params);
				String code = code(store, mobile);
				if (code == null || !Misc.md5Hash(mobile + code).equals(params.get("vcode").getString())) {
					throw new Failure(2, "验证码错误");
				}
				synchronized (store) {
					JSONObject u = SystemHandlers.find(store.table("users"), "login_name", mobile);
					if (u == null) {
						throw new Failure(2, "该手机号还没有注册");
					}
					setPassword(store, u, params.get("psw").getString());
				}
				return null;
			}
		});
		// 修改昵称和简介；空的不改
		server.register("modifyInfo", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject u = me(store, account);
				synchronized (store) {
					for (String[] key : new String[][] { { "name", "nick_name" }, { "info", "info" } }) {
						String value = params.get(key[0]).getString();
						if (!Misc.isEmpty(value)) {
							put(u, key[1], value);
						}
					}
					return SystemHandlers.userRecord(u);
				}
			}
		});
		// 头像：存为以用户id为名的文件（应用按download(id, 用户id)取）
		server.register("upLoadUserIcon", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				JSONObject u = me(store, account);
				Object image = params.get("image").getObject();
				if (!(image instanceof byte[]) || ((byte[]) image).length == 0) {
					throw new Failure(2, "没有图片");
				}
				synchronized (store) {
					store.putFile(u.optString("id"), (byte[]) image);
					put(u, "icon", u.optString("id"));
					put(u, "img_update", Misc.formatCompactGMT(new Date()));
				}
				return null;
			}
		});
		server.register("getPassengers", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String owner = me(store, account).optString("id");
				List<Mapped> ls = new ArrayList<Mapped>();
				synchronized (store) {
					for (JSONObject p : store.table("passengers")) {
						if (owner.equals(p.optString("owner"))) {
							ls.add(passenger(p));
						}
					}
				}
				return ls;
			}
		});
		server.register("createPassenger", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				String owner = me(store, account).optString("id");
				synchronized (store) {
					JSONObject p = SystemHandlers.json("id", newId(store.table("passengers"), "p"), "owner", owner);
					fill(p, params);
					store.table("passengers").add(p);
					return passenger(p);
				}
			}
		});
		server.register("modifyPassenger", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					JSONObject p = mine(store, account, params);
					fill(p, params);
					return passenger(p);
				}
			}
		});
		server.register("removePassenger", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) throws Failure {
				synchronized (store) {
					store.table("passengers").remove(mine(store, account, params));
				}
				return null;
			}
		});
	}

	/**
	 * @return 调用者的用户；未登录（系统用户）时失败
	 */
	static JSONObject me(Store store, String account) throws Failure {
		JSONObject u = account.length() == 0 ? null : SystemHandlers.user(store, account);
		if (u == null) {
			throw new Failure(2, "请先登录");
		}
		return u;
	}

	static String mobile(Mapped params) throws Failure {
		String mobile = params.get("mobile").getString();
		if (mobile == null || !mobile.matches("1\\d{10}")) {
			throw new Failure(2, "请输入正确的手机号");
		}
		return mobile;
	}

	/** 记下发给手机号的6位验证码 */
	static void sendCode(Store store, String mobile) {
		String code = String.valueOf(100000 + RANDOM.nextInt(900000));
		synchronized (store) {
			store.table("smscodes").add(SystemHandlers.json("mobile", mobile, "code", code, "time", Misc.formatCompactGMT(new Date())));
		}
	}

	/**
	 * @return 最后发给手机号的验证码；没有时为null
	 */
	static String code(Store store, String mobile) {
		String code = null;
		synchronized (store) {
			for (JSONObject c : store.table("smscodes")) {
				if (mobile.equals(c.optString("mobile"))) {
					code = c.optString("code");
				}
			}
		}
		return code;
	}

	/** 用户有了密码（明文pass，至少6位）：存md5，login_name的passcode随之更换 */
	static void setPassword(Store store, JSONObject u, String pass) throws Failure {
		if (pass == null || pass.length() < 6) {
			throw new Failure(2, "密码不能少于6位");
		}
		put(u, "psw", Misc.md5Hash(pass));
		put(u, "token_login", 0);
		store.passcodes.put(u.optString("login_name"), u.optString("psw"));
	}

	/**
	 * @return 参数id所指的、调用者的乘客
	 */
	static JSONObject mine(Store store, String account, Mapped params) throws Failure {
		JSONObject p = SystemHandlers.find(store.table("passengers"), "id", params.get("id").getString());
		if (p == null || !p.optString("owner").equals(me(store, account).optString("id"))) {
			throw new Failure(2, "没有这个乘客");
		}
		return p;
	}

	/** 乘客的姓名、身份证号、手机号（都要有）和修改时间 */
	static void fill(JSONObject p, Mapped params) throws Failure {
		String name = params.get("name").getString();
		String idCard = params.get("idCard").getString();
		if (Misc.isEmpty(name) || Misc.isEmpty(idCard)) {
			throw new Failure(2, "请填写乘客的姓名和身份证号");
		}
		put(p, "name", name);
		put(p, "id_card", idCard);
		put(p, "mobile", params.get("mobile").getString());
		put(p, "timestamp", Misc.formatCompactGMT(new Date()));
	}

	/**
	 * @return Passenger记录（MapperUsualPassenger读的字段），id为"p1@UsualPassenger@p1"
	 */
	static Mapped passenger(JSONObject p) {
		RawMapped m = new RawMapped(Metadata.valueOf("Passenger"));
		m.put("id", Variant.valueOf(UniteId.valueOf(p.optString("id"), "UsualPassenger", p.optString("id")).getId()));
		m.put("id_card", Variant.valueOf(p.optString("id_card")));
		m.put("mobile", Variant.valueOf(p.optString("mobile", null)));
		m.put("name", Variant.valueOf(p.optString("name")));
		m.put("owner", Variant.valueOf(p.optString("owner")));
		m.put("timestamp", Variant.valueOf(Misc.parseDate(p.optString("timestamp"))));
		return m;
	}

	/**
	 * @return prefix加上表中这一前缀的最大序号+1
	 */
	static String newId(List<JSONObject> table, String prefix) {
		int max = 0;
		for (JSONObject row : table) {
			String id = row.optString("id");
			if (id.startsWith(prefix)) {
				max = Math.max(max, Misc.toInt(id.substring(prefix.length()), 0));
			}
		}
		return prefix + (max + 1);
	}

	static void put(JSONObject row, String key, Object value) {
		try {
			row.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
