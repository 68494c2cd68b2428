package com.norsato.chezhang.traffic;

import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.traffic.di.TrafficDi;
import com.norsato.gis.EarthPointExt;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;
import java.util.List;

/**
 * 城市间交通的站点对象。
 * 
 */
public class StationInRoute extends AbstractPersistent<TrafficDi> {

	/**
	 * A station as it appears in a route; Route holds two of these as its start and end. Grade,
	 * image number and distance are plain ints and doubles with no range check.
	 */
	private String name, address, city;
	private String[] serveLines;
	private String serveDescrip, description;
	private EarthPointExt point;
	private String level, gisStation, defaultImage;
	private double distance;
	private int grade, imageNum;
	private Date updateTime;
	/**
	 * Image caches filled on first use by the load*Images methods. They are package-private, so
	 * classes in this package can reset them.
	 */
	List<ImageInfo> allRecords, kindTRecords, kindURecords, kindVRecords;

	public StationInRoute(final TrafficDi di, final String pid) {
		super(di, pid);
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
	 * @return the serveLines
	 */
	public final String[] getServeLines() {
		return serveLines;
	}

	/**
	 * @param serveLines
	 *            the serveLines to set
	 */
	public final void setServeLines(String[] serveLines) {
		this.serveLines = serveLines;
	}

	/**
	 * @return the serveDescrip
	 */
	public final String getServeDescrip() {
		return serveDescrip;
	}

	/**
	 * @param serveDescrip
	 *            the serveDescrip to set
	 */
	public final void setServeDescrip(String serveDescrip) {
		this.serveDescrip = serveDescrip;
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
	 * @return the point
	 */
	public final EarthPointExt getPoint() {
		return point;
	}

	/**
	 * @param point
	 *            the point to set
	 */
	public final void setPoint(EarthPointExt point) {
		this.point = point;
	}

	/**
	 * @return the level
	 */
	public final String getLevel() {
		return level;
	}

	/**
	 * @param level
	 *            the level to set
	 */
	public final void setLevel(String level) {
		this.level = level;
	}

	/**
	 * @return the gisStation
	 */
	public final String getGisStation() {
		return gisStation;
	}

	/**
	 * @param gisStation
	 *            the gisStation to set
	 */
	public final void setGisStation(String gisStation) {
		this.gisStation = gisStation;
	}

	/**
	 * 上传站点图片；type为图片分类
	 */
	public final boolean upLoadStationImage(byte[] image, int type) {
		return getPersistenceDi().upLoadStationImage(image, type, getPersistenceId().getRemoteId());
	}

	public final List<ImageInfo> loadAllImages() {
		// A null or empty cache triggers a reload, so a station with no images queries TrafficDi
		// on every call. The value -1 asks for images of every kind.
		if (null == allRecords || allRecords.size() <= 0)
			allRecords = getPersistenceDi().loadStationImage(-1, getPersistenceId().getRemoteId());
		return allRecords;
	}

	/**
	 * 站内设施
	 */
	public final List<ImageInfo> loadInteriorImages() {
		if (null == kindTRecords || kindTRecords.size() <= 0)
			kindTRecords = getPersistenceDi().loadStationImage(
					ImageInfo.STATION_CLASSIFY_INSIDE.id,
					getPersistenceId().getRemoteId());
		return kindTRecords;
	}

	/**
	 * 对车的点评
	 */
	public final List<ImageInfo> loadVehicleImages() {
		if (null == kindURecords || kindURecords.size() <= 0)
			kindURecords = getPersistenceDi().loadStationImage(
					ImageInfo.STATION_CLASSIFY_VEHIClE.id, getPersistenceId().getRemoteId());
		return kindURecords;
	}

	/**
	 * 站外环境
	 */
	public final List<ImageInfo> loadSurroundingsImages() {
		if (null == kindVRecords || kindVRecords.size() <= 0)
			kindVRecords = getPersistenceDi().loadStationImage(
					ImageInfo.STATION_CLASSIFY_NEAR.id,
					getPersistenceId().getRemoteId());
		return kindVRecords;
	}

	/**
	 * Stamps the current time and keeps the station in the cache, so a screen given only its id
	 * finds it; callers flush() right after.
	 */
	public final void markTimestamp() {
		updateTime = new Date();
		markPersistent();
		markUpdate();
	}

	/**
	 * @param imageNum
	 *            the imageNum to set
	 */
	public final void setImageNum(int imageNum) {
		this.imageNum = imageNum;
	}

	/**
	 * @return the imageNum
	 */
	public final int getImageNum() {
		return imageNum;
	}

	/**
	 * @param defaultImage
	 *            the defaultImage to set
	 */
	public final void setDefaultImage(String defaultImage) {
		this.defaultImage = defaultImage;
	}

	/**
	 * @return the defaultImage
	 */
	public final String getDefaultImage() {
		return defaultImage;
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
	public final double getDistacnce() {
		return distance;
	}

	/**
	 * @param grade
	 *            the grade to set
	 */
	public final void setGrade(int grade) {
		this.grade = grade;
	}

	/**
	 * @return the grade
	 */
	public final int getGrade() {
		return grade;
	}

	/**
	 * This method is static and does not read the grade field, so pass getGrade() to label a
	 * station.
	 */
	public static String showGrade(int level) {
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
