/*
 * Carrier entity persisted through CompanyDi. Plain accessors hold the name, short name, logo id
 * and two dates. isZuocheCarrier checks the short name against the built-in constant,
 * loadIconImage passes the logo fetch to the Di, and markTimestamp stamps the record before
 * flagging it through the inherited mark methods.
 */
package com.norsato.chezhang.company;

import android.graphics.Bitmap;

import com.norsato.chezhang.company.di.CompanyDi;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class Carrier extends AbstractPersistent<CompanyDi> {

	public static final String ID_ZUOCHE = "norsato0001";
	public static final String SHORT_NAME_ZUOCHE = "norsato";
	public static final String NAME_ZUOCHE = "小圈";

	private Date m_Timestamp;
	private String m_LogoId;
	private String m_Name;
	private String m_ShortName;
	private Date m_LogoModified;

	public Carrier(CompanyDi persistenceDi, String remoteId) {
		super(persistenceDi, remoteId);
	}

	public Date getTimestamp() {
		return m_Timestamp;
	}

	public void setTimestamp(Date timestamp) {
		m_Timestamp = timestamp;
	}

	public String getLogoId() {
		return m_LogoId;
	}

	public void setLogoId(String logoId) {
		m_LogoId = logoId;
	}

	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		m_Name = name;
	}

	public String getShortName() {
		return m_ShortName;
	}

	public void setShortName(String shortName) {
		m_ShortName = shortName;
	}

	public Date getLogoModified() {
		return m_LogoModified;
	}

	public void setLogoModified(Date logoModified) {
		m_LogoModified = logoModified;
	}

	public boolean isZuocheCarrier() {
		// Calls equals on the constant, so a carrier whose short name is null gives false instead
		// of throwing.
		return SHORT_NAME_ZUOCHE.equals(m_ShortName);
	}

	/**
	 * 加载公司标识Logo
	 */
	public Bitmap loadIconImage() {
		// Passes the remote part of the persistence id as both the owner and the image name, with
		// m_LogoModified as the last-change time for the download.
		return getPersistenceDi().loadIconImage(getPersistenceId().getRemoteId(), getPersistenceId().getRemoteId(), m_LogoModified);
	}

	public void markTimestamp() {
		m_Timestamp = new Date();
		markPersistent();
		markUpdate();
	}
}
