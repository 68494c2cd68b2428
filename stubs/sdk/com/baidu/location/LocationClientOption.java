/*
 * Stand-in for the Baidu location SDK: the client's settings. Written from the app's callers; not
 * the real SDK. Only setOpenGps has an effect; the other settings are accepted and ignored.
 */
package com.baidu.location;

/**
 * 定位参数。
 */
public final class LocationClientOption {
	boolean m_OpenGps;

	/** 是否使用GPS；false leaves only the network provider. */
	public void setOpenGps(boolean openGps) {
		m_OpenGps = openGps;
	}

	/**
	 * 坐标类型。Ignored: the stand-in always reports BD-09 ("bd09ll", the type the app sets).
	 */
	public void setCoorType(String coorType) {
	}

	/** 定时定位间隔（毫秒）。Ignored: the stand-in reports only on start() and requestLocation(). */
	public void setScanSpan(int millis) {
	}

	/** 定位来源优先级。Ignored: the newest of the provider fixes is reported. */
	public void setPriority(int priority) {
	}

	/** 定位服务名。Ignored: the stand-in runs no service. */
	public void setServiceName(String name) {
	}
}
