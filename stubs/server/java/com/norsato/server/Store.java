package com.norsato.server;

import com.norsato.chezhang.user.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端的内存数据：启动时从种子数据文件（SEEDS）读入的表，签名用的账户表，以及下载的文件。
 */
public class Store {
	/**
	 * 客户端启动时（未登录）使用的账户，见DataSource
	 */
	public static final String CLIENT_ACCOUNT = "$android_client@app.example";

	/**
	 * 账户 -> 计算Z-SIGN用的passcode（登录的处理者填入）
	 */
	public final Map<String, String> passcodes = Collections.synchronizedMap(new HashMap<String, String>());

	final Map<String, List<JSONObject>> m_Tables = new HashMap<String, List<JSONObject>>();
	final Map<String, byte[]> m_Files = new HashMap<String, byte[]>();
	final Map<String, Long> m_FileTimes = new HashMap<String, Long>();

	/**
	 * 种子数据文件（类路径根），每个领域一个；没有的文件跳过，同名的表合并。
	 */
	static final String[] SEEDS = { "seed-system.json", "seed-traffic.json", "seed-ticket.json",
			"seed-sns.json", "seed-user.json", "seed-promo.json", "seed-booking.json" };

	Store() {
		passcodes.put(CLIENT_ACCOUNT, null);
		// 系统用户（未登录）：账户为空，passcode是User.SYSTEM_PASSCODE
		passcodes.put("", User.SYSTEM_PASSCODE);
	}

	void add(JSONObject seed) throws JSONException {
		for (Iterator<String> it = seed.keys(); it.hasNext();) {
			String name = it.next();
			JSONArray rows = seed.getJSONArray(name);
			List<JSONObject> table = table(name);
			for (int i = 0; i < rows.length(); i++) {
				table.add(rows.getJSONObject(i));
			}
		}
	}

	static Store load() throws IOException, JSONException {
		Store store = new Store();
		for (String name : SEEDS) {
			InputStream in = Store.class.getResourceAsStream("/" + name);
			if (in == null) {
				continue;
			}
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					bos.write(buf, 0, n);
				}
				store.add(new JSONObject(new String(bos.toByteArray(), "UTF-8")));
			} finally {
				in.close();
			}
		}
		return store;
	}

	/**
	 * @return 表的行（可修改）；没有的表为空表
	 */
	public synchronized List<JSONObject> table(String name) {
		List<JSONObject> t = m_Tables.get(name);
		if (t == null) {
			t = new ArrayList<JSONObject>();
			m_Tables.put(name, t);
		}
		return t;
	}

	/**
	 * 存一个文件，修改时间为现在。
	 */
	public synchronized void putFile(String name, byte[] data) {
		m_Files.put(name, data);
		m_FileTimes.put(name, System.currentTimeMillis());
	}

	/**
	 * @param since
	 *            客户端文件的修改时间，可为null
	 * @return 文件内容；没有这个文件或它不比since新时为null
	 */
	public synchronized byte[] getFile(String name, Date since) {
		Long time = m_FileTimes.get(name);
		if (time == null || (since != null && time <= since.getTime())) {
			return null;
		}
		return m_Files.get(name);
	}
}
