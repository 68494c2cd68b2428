/*
 * Holds a titled media entry and converts it to and from text that joins the title and data with a
 * blank line.
 */
package com.norsato.ui.app;

import com.norsato.tern.util.Misc;

public class MediaEntry {
	public static final MediaEntry MUTE = new MediaEntry("默认铃声", null);
	private static final String SPLIT = "\n\n";
	public final String title;
	public final String data;

	public MediaEntry(String title, String data) {
		this.title = title;
		this.data = data;
	}

	public static MediaEntry parse(String str) {
		MediaEntry en = null;
		if (!Misc.isEmpty(str)) {
			if (str.split(SPLIT).length == 2) {
				String[] me = str.split(SPLIT);
				// Only exactly two parts are accepted. The text "null" that toString writes for
				// null data maps back to null, so MUTE round-trips.
				en = new MediaEntry(me[0], "null".equals(me[1]) ? null : me[1]);
			}
		}
		return en;
	}

	@Override
	public String toString() {
		return title + SPLIT + data;
	}
}
