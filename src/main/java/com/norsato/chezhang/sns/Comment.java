/*
 * Persistent route-group comment for SnsDi. It carries the author, content, release time, tags,
 * support count and four integer scores. toSupport sends the owning route group and this comment's
 * remote id to supportToPraise and returns the Di's boolean. markTimestamp and the timestamp
 * accessors share m_Timestamp; the other fields are only set and read.
 */
package com.norsato.chezhang.sns;

import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.chezhang.user.User;
import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

/**
 * 路途评论
 * 
 */
public class Comment extends AbstractPersistent<SnsDi> {

	/**
	 * Status items with ids 1 and 2, listed in that order in STATUS_ALL. This class keeps no
	 * status field of its own to compare them with.
	 */
	public static NameItem STATUS_NORMAL = new NameItem("正常", 1);
	public static NameItem STATUS_SHIELD = new NameItem("已屏蔽", 2);
	public static NameItem[] STATUS_ALL = new NameItem[] { STATUS_NORMAL, STATUS_SHIELD };

	private Date m_Timestamp;
	private int m_SupportAmount;
	private Date m_ReleaseTime;
	private User m_Author;
	private String m_Content;
	private String m_RouteGroup;
	private int m_BusScore;
	private int m_StationScore;
	private int m_ServeScore;
	private int m_Score;
	private String m_Desc;
	private String[] m_Tags;
	private String m_RefName;

	public Comment(SnsDi persistenceDi, String remoteId) {
		super(persistenceDi, remoteId);
	}

	public String getRouteGroup() {
		return m_RouteGroup;
	}

	/**
	 * The owner argument is stored as the route group that toSupport later sends.
	 */
	public void setRouteGroup(String owner) {
		m_RouteGroup = owner;
	}

	public User getAuthor() {
		return m_Author;
	}

	public void setAuthor(User author) {
		m_Author = author;
	}

	public Date getReleaseTime() {
		return m_ReleaseTime;
	}

	public void setReleaseTime(Date releaseTime) {
		m_ReleaseTime = releaseTime;
	}

	public String[] getTags() {
		return m_Tags;
	}

	/**
	 * Keeps the caller's array reference; no copy is made.
	 */
	public void setTags(String[] tags) {
		m_Tags = tags;
	}

	public String getContent() {
		return m_Content;
	}

	public void setContent(String content) {
		m_Content = content;
	}

	public int getSupportAmount() {
		return m_SupportAmount;
	}

	public void setSupportAmount(int supportAmount) {
		m_SupportAmount = supportAmount;
	}

	public void markTimestamp() {
		m_Timestamp = new Date();
		markPersistent();
		markUpdate();
	}

	public boolean toSupport() {
		// Sends m_RouteGroup as it stands, which is null if setRouteGroup was never called,
		// together with the remote part of the persistence id.
		return getPersistenceDi().supportToPraise(m_RouteGroup, getPersistenceId().getRemoteId());
	}

	public int getBusScore() {
		return m_BusScore;
	}

	public void setBusScore(int busScore) {
		this.m_BusScore = busScore;
	}

	public int getStationScore() {
		return m_StationScore;
	}

	public void setStationScore(int stationScore) {
		this.m_StationScore = stationScore;
	}

	public int getServeScore() {
		return m_ServeScore;
	}

	public void setServeScore(int serveScore) {
		this.m_ServeScore = serveScore;
	}

	public int getScore() {
		return m_Score;
	}

	public void setScore(int score) {
		this.m_Score = score;
	}

	public String getDesc() {
		return m_Desc;
	}

	public void setDesc(String desc) {
		this.m_Desc = desc;
	}

	public Date getTimestamp() {
		return m_Timestamp;
	}

	public void setTimestamp(Date timestamp) {
		m_Timestamp = timestamp;
	}

	public void setRefName(String name) {
		m_RefName = name;
	}

	public String getRefName() {
		return m_RefName;
	}
}
