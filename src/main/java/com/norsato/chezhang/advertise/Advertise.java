/*
 * Advertise is a persistent record for one broadcast or banner item, holding an image reference,
 * target URL, name, type code and timestamp. The reference given to the constructor serves both as
 * the persistent reference and as the first image id. The static strings are skip targets and key
 * names, and the ints are banner type codes.
 */
package com.norsato.chezhang.advertise;

import com.norsato.chezhang.advertise.di.AdvertiseDi;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

/**
 * 
 * <p>
 * 广播信息
 * </p>
 */
public class Advertise extends AbstractPersistent<AdvertiseDi> {
	/** 跳转标识 */
	public static final String SKIP_URL       = "http://";
	public static final String SKIP_XIANQUAN  = "101";	//线圈页面
	public static final String SKIP_XQ_RULE   = "102";  //规则页面
	public static final String SKIP_ENTER_XQ  = "111";  //立即加入
	public static final String SKIP_MY_ATTEND = "112";  //我的线圈页面
	public static final String SKIP_ROUTE_SEARCH = "113";//查找线路页面
	public static final String SKIP_MINE      = "114";  //我的页面
	
	/** 广告图片类型 **/
	public static final int MAIN_BANNER_TOP    = 301; //顶部
	public static final int MAIN_BANNER_BUTTOM = 302; //底部
	public static final int MAIN_BANNER_SHARE  = 303; //共享中的图片
		
	
	public static final String MARK_RESULT_STATUS = "succ";
	public static final String MARK_RESULT        = "rs";
	public static final String MARK_NAME          = "name";
	public static final String MARK_ID            = "id";
	public static final String MARK_URL           = "url";
	
	public static final String MARK_LIST          = "list";
	public static final String PARAM_SPILT        = "-";
	
	private String m_ImageId;//图片的远程ID
	private String m_Url;	
	private String m_Name;	
	private int    m_Type;
	private Date   m_Timestamp;
	
	/**
	 * The type takes a code such as MAIN_BANNER_TOP or RecmdApp.AD_RECMD_APP. The URL, name and
	 * timestamp stay null until they are set.
	 */
	public Advertise(AdvertiseDi di, String refrence,int type) {
		super(di, refrence);
		m_ImageId = refrence;
		m_Type = type;
	}

	public String getImageId() {
		return m_ImageId;
	}

	/**
	 * This changes only the image id, not the reference already passed to the superclass.
	 */
	public void setImageId(String imageId) {
		this.m_ImageId = imageId;
	}

	public String getUrl() {
		return m_Url;
	}

	public void setUrl(String url) {
		this.m_Url = url;
	}

	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		this.m_Name = name;
	}

	public int getType() {
		return m_Type;
	}

	public void setType(int type) {
		this.m_Type = type;
	}

	public Date getTimestamp() {
		return m_Timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.m_Timestamp = timestamp;
	}
	
}
