package com.norsato.chezhang.traffic;

import com.norsato.chezhang.sns.ReviewTag;
import com.norsato.chezhang.traffic.service.TrafficStore;
import com.norsato.gis.EarthPointExt;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;
import java.util.List;

/**
 * 城市间交通的站点对象。
 * 
 */
public class StationInRoute extends AbstractPersistent {

	/**
	 * A station as it appears in a route; Route holds two of these as its start and end. Sequence,
	 * distance and level are plain ints and doubles with no range check.
	 */
	private String name, address, city;
	private String[] aliases;
	private String code, description;
	private EarthPointExt geo;
	private String platform, gate, remark;
	private double distance;
	private int level, sequence;
	private Date updateTime;
	/**
	 * Review caches filled on first use by the loadRecords methods. They are package-private, so
	 * classes in this package can reset them.
	 */
	List allRecords, kindTRecords, kindURecords, kindVRecords;

	public StationInRoute(final TrafficStore store, final String pid) {
		super(store, pid);
	}

	/**
	 * 名称
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public final void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the address
	 */
	public final String getAddress() {
		return address;
	}

	/**
	 * @return the city
	 */
	public final String getCity() {
		return city;
	}

	/**
	 * @param city
	 *            the city to set
	 */
	public final void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return the aliases
	 */
	public final String[] getAliases() {
		return aliases;
	}

	/**
	 * @param aliases
	 *            the aliases to set
	 */
	public final void setAliases(String[] aliases) {
		this.aliases = aliases;
	}

	/**
	 * @return the code
	 */
	public final String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public final void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the description
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the geo
	 */
	public final EarthPointExt getGeo() {
		return geo;
	}

	/**
	 * @param geo
	 *            the geo to set
	 */
	public final void setGeo(EarthPointExt geo) {
		this.geo = geo;
	}

	/**
	 * @return the platform
	 */
	public final String getPlatform() {
		return platform;
	}

	/**
	 * @param platform
	 *            the platform to set
	 */
	public final void setPlatform(String platform) {
		this.platform = platform;
	}

	/**
	 * @return the gate
	 */
	public final String getGate() {
		return gate;
	}

	/**
	 * @param gate
	 *            the gate to set
	 */
	public final void setGate(String gate) {
		this.gate = gate;
	}

	public final boolean verifyBytes(byte[] content, int recordSN) {
		// Passes this station's persistence id to the store.
		return ((TrafficStore) getStore()).verifyStationBytes(
				content, recordSN, getPersistenceId().getId());
	}

	public final List loadRecordsAll() {
		// A null or empty cache triggers a reload, so a station with no reviews queries the store
		// on every call. The value -1 asks for reviews of every kind.
		if (null == allRecords || allRecords.size() <= 0)
			allRecords = ((TrafficStore) getStore()).listStationRecords(-1, getPersistenceId()
					.getId());
		return allRecords;
	}

	/**
	 * 站内设施
	 */
	public final List loadRecordsKindT() {
		// This cache holds reviews tagged STATION_INTERIOR.
		if (null == kindTRecords || kindTRecords.size() <= 0)
			kindTRecords = ((TrafficStore) getStore()).listStationRecords(
					ReviewTag.STATION_INTERIOR.id,
					getPersistenceId().getId());
		return kindTRecords;
	}

	/**
	 * 对车的点评
	 */
	public final List loadRecordsKindU() {
		// This cache holds reviews tagged VEHICLE.
		if (null == kindURecords || kindURecords.size() <= 0)
			kindURecords = ((TrafficStore) getStore()).listStationRecords(
					ReviewTag.VEHICLE.id, getPersistenceId().getId());
		return kindURecords;
	}

	/**
	 * 站外环境
	 */
	public final List loadRecordsKindV() {
		// This cache holds reviews tagged STATION_SURROUNDINGS.
		if (null == kindVRecords || kindVRecords.size() <= 0)
			kindVRecords = ((TrafficStore) getStore()).listStationRecords(
					ReviewTag.STATION_SURROUNDINGS.id,
					getPersistenceId().getId());
		return kindVRecords;
	}

	/**
	 * updateTime is set before markDirty and flush so the flushed state carries the new time.
	 */
	public final void touch() {
		updateTime = new Date();
		markDirty();
		flush();
	}

	/**
	 * @param sequence
	 *            the sequence to set
	 */
	public final void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return the sequence
	 */
	public final int getSequence() {
		return sequence;
	}

	/**
	 * @param remark
	 *            the remark to set
	 */
	public final void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @return the remark
	 */
	public final String getRemark() {
		return remark;
	}

	/**
	 * @param distance
	 *            the distance to set
	 */
	public final void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * @return the distance
	 */
	public final double getDistance() {
		return distance;
	}

	/**
	 * @param level
	 *            the level to set
	 */
	public final void setLevel(int level) {
		this.level = level;
	}

	/**
	 * @return the level
	 */
	public final int getLevel() {
		return level;
	}

	/**
	 * This method is static and does not read the level field, so pass getLevel() to label a
	 * station.
	 */
	public static String levelName(int level) {
		// Levels 1 to 10 map to labels, so levelName(3) gives "三级站场". Zero, negative values and
		// values above 10 give "".
		return 1 == level ? "一级站场" : 2 == level ? "二级站场" : 3 == level ? "三级站场"
				: 4 == level ? "四级站场" : 5 == level ? "五级站场"
						: 6 == level ? "六级站场" : 7 == level ? "七级站场"
								: 8 == level ? "八级站场" : 9 == level ? "九级站场"
										: 10 == level ? "十级站场"
												: "";
	}

}
