/*
 * Declares remote operations on traffic objects and extends BusinessDi. Images are fetched as
 * lists, optionally filtered by category, and uploaded as raw bytes with a category type.
 */
package com.norsato.chezhang.traffic.di;

import com.norsato.chezhang.sns.Comment;
import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.traffic.CommunityVehicle;
import com.norsato.gis.EarthPoint;
import com.norsato.tern.UniteId;
import com.norsato.tern.ext.BusinessDi;

import java.util.List;

/**
 * 交通对象（线路、站点、车辆）的远程操作。id参数是对象的remoteId；
 * 列表方法调用失败时返回null。
 */
public interface TrafficDi extends BusinessDi {

	/**
	 * 站点图片；type为图片分类，-1为全部
	 */
	List<ImageInfo> loadStationImage(int type, String id);

	/**
	 * 车辆图片；type为图片分类，-1为全部
	 */
	List<ImageInfo> loadBusImage(int type, String id);

	/**
	 * Uploads raw image bytes under a category type for the vehicle with this id and reports
	 * whether it succeeded.
	 */
	boolean upLoadVehicleImage(byte[] image, int type, String vehicleId);

	/**
	 * The station counterpart of upLoadVehicleImage, with the same arguments and result.
	 */
	boolean upLoadStationImage(byte[] image, int type, String stationId);

	/**
	 * 线路上的车辆
	 */
	List<CommunityVehicle> loadRouteVehicles(String id);

	/**
	 * 线路的评论，page从1起
	 */
	List<Comment> loadComments(String id, int page);

	/**
	 * 站点的坐标；type 0为wgs84；失败时返回null
	 */
	EarthPoint getPoint(UniteId id, int type);

	RouteGroup getRouteGroup(String id);

	List<CommunityVehicle> loadRouteBus(String id);

	/**
	 * 线路信息纠错
	 */
	boolean routeMsgFeedback(String id, String content);

	/**
	 * 在站点签到
	 */
	boolean signIn(String sId, String point);
}
