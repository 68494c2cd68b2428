/*
 * Parses a payment event from JSON with title, ruletitle, end and rules fields. It reports whether
 * the event is still current and joins its rules into one text block. On a JSONException the trace
 * is printed and the object keeps whatever fields were set before the error.
 */
package com.norsato.chezhang.ui.model;

import com.norsato.tern.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayEventInfo {
public static String TILE_KEY="pay_event_tile";
	public static String RULES_KEY="pay_event_rules";
	private String title = null;

	private String ruleTitle;

	private Date endDate = null;

	private List rules = new ArrayList();

	private PayEventInfo(String json) {
		if (!StringUtil.isEmpty(json)) {
			try {
				JSONObject jo = new JSONObject(json);
				// getString throws when a key is missing, so a missing title, ruletitle or end
				// stops parsing before the rules are read.
				title = jo.getString("title");
				ruleTitle = jo.getString("ruletitle");
				String endDateStr = jo.getString("end");
				if (!StringUtil.isEmpty(endDateStr)) {
					endDate = StringUtil.parseDate(endDateStr);
				}
				JSONArray arr = jo.getJSONArray("rules");
				if ((arr != null) && (arr.length() > 0)) {
					for (int k = 0; k < arr.length(); k++) {
						rules.add(arr.getString(k));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static PayEventInfo parse(String json) {
		return new PayEventInfo(json);
	}

	/**
	 * Valid only with an end date and a non-empty title, while the end is not earlier than now.
	 * For example, an end of yesterday gives false.
	 */
	public boolean isValid() {
		return ((endDate != null) && (!StringUtil.isEmpty(title)))
				&& (!(endDate.before(new Date())));
	}

	public boolean hasRules() {
		return (rules != null) && (rules.size() != 0);
	}

	public String getTitle() {
		return title;
	}

	public String getRules() {
		if ((rules == null) || (rules.size() == 0)) {
			return null;
		} else {
			// The rule title, when present, becomes the first line, and each rule follows on its
			// own line. For example, rule title T with rules a and b gives "T\na\nb".
			final StringBuilder sb = new StringBuilder();
			if (!StringUtil.isEmpty(ruleTitle)) {
				sb.append(ruleTitle);
			}
			for (Object obj : rules) {
				// A newline is added only after something has been written, so with no rule title
				// the text starts with the first rule.
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append((String) obj);
			}
			return sb.toString();
		}
	}
}
