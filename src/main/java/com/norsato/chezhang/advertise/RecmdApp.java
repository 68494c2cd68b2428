/*
 * RecmdApp is an Advertise for a recommended app that adds a creation time, app info text, package
 * path, app mark and system mark. Its type code AD_RECMD_APP comes after the banner codes in
 * Advertise, and the MARK_ strings name the keys for its extra fields.
 */
package com.norsato.chezhang.advertise;

import com.norsato.chezhang.advertise.di.AdvertiseDi;

import java.util.Date;

/**
 * 
 * <p>
 * 推荐类广播信息
 * </p>
 */
public class RecmdApp extends Advertise {
	
	public static final int    AD_RECMD_APP       = 304; //推荐APP
	
	public static final String MARK_SUMMARY       = "summary"; 
	
	public static final String MARK_PACKGE        = "versions"; 
	
	public static final String MARK_APP_MARK	  = "appmark"; 
	
	public static final String MARK_SYS_MARK	  = "systemmark";

	public Date   m_CreateTime;
	
	private String m_AppMark;
	public String m_AppInfo;
	private int m_SystemMark;
	
	/**
	 * 应用包路径
	 */
	private String m_PackgePath;	
	
	/**
	 * The type is passed on as given, and nothing here forces it to be AD_RECMD_APP.
	 */
	public RecmdApp(AdvertiseDi di, String refrence,int type) {
		super(di, refrence,type);
	}
	
	public void setAppInfo(String info){	
		this.m_AppInfo=info;
		
	}
	
	public String getAppInfo(){	
		return m_AppInfo;
		
	}

	public Date getCreateTime() {
		return m_CreateTime;
	}

	public void setCreateTime(Date createTime) {
		this.m_CreateTime = createTime;
	}
	public String getPackgePath() {
		return m_PackgePath;
	}
	
	public void setPackgePath(String packgePath) {
		this.m_PackgePath= packgePath;
	}	
	
	public int getSystemMark() {
		return m_SystemMark;
	}
	
	public void setSystemMark(int mark) {
		this.m_SystemMark= mark;
	}

	public void setAppMark(String mark) {
		this.m_AppMark= mark;
	}
	
	public String getAppMark() {
		return m_AppMark;
	}
}
