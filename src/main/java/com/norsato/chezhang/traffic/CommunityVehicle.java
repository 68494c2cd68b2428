/*
 * Holds one community vehicle's descriptive fields and its remote image lists, fetching images
 * through the TrafficDi held by the AbstractPersistent base and keyed by the persistence id's
 * remote id. Each image getter checks only its own cached list and calls TrafficDi.loadBusImage
 * when that list is null or empty, so the four caches fill independently of each other. getDescr
 * turns the text fields into a multi-line summary.
 */
package com.norsato.chezhang.traffic;

import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.traffic.di.TrafficDi;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.util.Misc;

import java.util.Date;
import java.util.List;

public class CommunityVehicle extends AbstractPersistent<TrafficDi> {
	private String m_Speed;
	private String m_Type;
	private String m_SeatDesc;
	private String m_AirConditionDesc;
	private String m_Audiovisual;
	private Date m_Timestamp;
	private String m_Model;
	private String m_RouteInfoId;
	private int m_ImageNum;
	private String m_DefaultImage;
	/**
	 * Package-visible image caches, one per classification passed to loadBusImage; an empty list
	 * is treated the same as an unloaded one, so a vehicle with no images in a class triggers a
	 * remote call on every read.
	 */
	List<ImageInfo> m_ImagesAll;
	List<ImageInfo> m_ImagesInside;
	List<ImageInfo> m_ImagesOutside;
	List<ImageInfo> m_ImagesOther;

	public CommunityVehicle(TrafficDi di, String id) {
		super(di, id);
	}

	public boolean upLoadVehicleImage(final byte[] image, final int type) {
		// Delegates straight to TrafficDi with this vehicle's remote id; the boolean is whatever
		// the data interface reports, and none of the local image caches is touched.
		return getPersistenceDi().upLoadVehicleImage(image, type, getPersistenceId().getRemoteId());
	}

	public List<ImageInfo> loadBusImage() {
		if (m_ImagesAll == null || m_ImagesAll.size() <= 0) {
			// Passes -1 where the other three loaders pass an ImageInfo classification id.
			m_ImagesAll = ((TrafficDi) getPersistenceDi()).loadBusImage(-1, getPersistenceId().getRemoteId());
		}
		return m_ImagesAll;
	}

	public List<ImageInfo> loadBusImageInside() {
		if (m_ImagesInside == null || m_ImagesInside.size() <= 0) {
			m_ImagesInside = ((TrafficDi) getPersistenceDi()).loadBusImage(ImageInfo.VEHICLE_CLASSIFY_INSIDE.id,
					getPersistenceId().getRemoteId());
		}
		return m_ImagesInside;
	}

	public List<ImageInfo> loadBusImageOutside() {
		if (m_ImagesOutside == null || m_ImagesOutside.size() <= 0) {
			m_ImagesOutside = ((TrafficDi) getPersistenceDi()).loadBusImage(ImageInfo.VEHICLE_CLASSIFY_FACADE.id,
					getPersistenceId().getRemoteId());
		}
		return m_ImagesOutside;
	}

	public List<ImageInfo> loadBusImageOther() {
		if (m_ImagesOther == null || m_ImagesOther.size() <= 0) {
			m_ImagesOther = ((TrafficDi) getPersistenceDi()).loadBusImage(ImageInfo.VEHICLE_CLASSIFY_NEAR.id,
					getPersistenceId().getRemoteId());
		}
		return m_ImagesOther;
	}

	/**
	 * The timestamp is set first so it already holds the new time when the base class's
	 * markPersistent and markUpdate run.
	 */
	public void markTimestamp() {
		m_Timestamp = new Date();
		markPersistent();
		markUpdate();
	}

	public String getRouteInfoId() {
		return m_RouteInfoId;
	}

	public void setRouteInfoId(String routeInfoId) {
		m_RouteInfoId = routeInfoId;
	}

	public String getModel() {
		return m_Model;
	}

	public void setModel(String model) {
		m_Model = model;
	}

	public String getType() {
		return m_Type;
	}

	public void setType(String t) {
		m_Type = t;
	}

	public String getSpeed() {
		return m_Speed;
	}

	public void setSpeed(String s) {
		m_Speed = s;
	}

	public String getSeatDesc() {
		return m_SeatDesc;
	}

	public void setSeatDesc(String s) {
		m_SeatDesc = s;
	}

	public String getAudiovisual() {
		return m_Audiovisual;
	}

	public void setAudiovisual(String s) {
		m_Audiovisual = s;
	}

	public Date getTimestamp() {
		return m_Timestamp;
	}

	public void setTimestamp(Date t) {
		m_Timestamp = t;
	}

	public int getImageNum() {
		return m_ImageNum;
	}

	public void setImageNum(int m_imagenum) {
		this.m_ImageNum = m_imagenum;
	}

	public String getDefaultImage() {
		return m_DefaultImage;
	}

	public void setDefaultImage(String m_defaultimage) {
		this.m_DefaultImage = m_defaultimage;
	}

	public String getAirConditionDesc() {
		return m_AirConditionDesc;
	}

	public void setAirConditionDesc(String m_airconditiondesc) {
		this.m_AirConditionDesc = m_airconditiondesc;
	}

	/**
	 * Appends one labelled line per field that Misc.isEmpty does not reject, in the fixed order
	 * speed, type, seat, air conditioning, audiovisual, with a newline only before the second and
	 * later entries; for example speed "80" and seat "45" with the rest empty give "车速：80\n座位：45",
	 * and all fields empty give an empty string.
	 */
	public String getDescr() {
		StringBuilder sb = new StringBuilder();
		if (!Misc.isEmpty(m_Speed)) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append("车速：").append(m_Speed);
		}
		if (!Misc.isEmpty(m_Type)) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append("车型：").append(m_Type);
		}
		if (!Misc.isEmpty(m_SeatDesc)) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append("座位：").append(m_SeatDesc);
		}
		if (!Misc.isEmpty(m_AirConditionDesc)) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append("空调：").append(m_AirConditionDesc);
		}
		if (!Misc.isEmpty(m_Audiovisual)) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append("视听：").append(m_Audiovisual);
		}
		return sb.toString();
	}
}
