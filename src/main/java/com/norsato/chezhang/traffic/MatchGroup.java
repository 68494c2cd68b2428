/*
 * Pairs a group name with the port stations matched into it when grouping location-match results;
 * the list is handed back as given, while the name is read back through Misc.toString.
 */
package com.norsato.chezhang.traffic;

import com.norsato.tern.util.Misc;

import java.util.List;

//定位匹配结果分组
public class MatchGroup {
	private String groupname;
	private List<PortStation> stations;

	public static final String TAG_OTHDERPOI = "其他站点";
	public static final String TAG_STATION = "的客运站";

	public MatchGroup(String name, List<PortStation> sts) {
		this.groupname = name;
		this.stations = sts;
	}

	public String getGroupName() {
		return Misc.toString(groupname);
	}

	public List<PortStation> getStations() {
		return stations;
	}
}
