package com.norsato.server;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.RawMapped;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车站、线路的方法（表stations）。
 */
class TrafficHandlers {

	static void register(Server server) {
		// 名称或城市含关键字的车站（PortStation的列表）
		server.register("stationMatch", new Handler() {
			@Override
			public Object handle(Store store, String account, Mapped params) {
				String keyword = params.get("keyword").getString();
				List<Mapped> ls = new ArrayList<Mapped>();
				if (keyword != null && keyword.length() > 0) {
					for (JSONObject s : store.table("stations")) {
						if (s.optString("name").contains(keyword) || s.optString("city").contains(keyword)) {
							ls.add(portStation(s));
						}
					}
				}
				return ls;
			}
		});
	}

	/**
	 * @return PortStation记录：MapperPortStation读的全部字段；距离不知道时为空
	 */
	static Mapped portStation(JSONObject s) {
		RawMapped m = new RawMapped(Metadata.valueOf("PortStation"));
		m.put("id", Variant.valueOf(s.optString("id")));
		m.put("name", Variant.valueOf(s.optString("name")));
		m.put("city", Variant.valueOf(s.optString("city")));
		m.put("point", Variant.valueOf(s.optString("point")));
		m.put("grade", Variant.valueOf(s.optInt("grade")));
		m.put("distance", Variant.valueOf(null, Metatype.INT32));
		m.put("address", Variant.valueOf(s.optString("address")));
		m.put("consult_phones", Variant.valueOf(strings(s.optJSONArray("consult_phones")), Metatype.ARRAY_STRING));
		m.put("serve_des", Variant.valueOf(s.optString("serve_des")));
		return m;
	}

	static String[] strings(JSONArray a) {
		String[] ss = new String[a == null ? 0 : a.length()];
		for (int i = 0; i < ss.length; i++) {
			ss[i] = a.optString(i);
		}
		return ss;
	}
}
