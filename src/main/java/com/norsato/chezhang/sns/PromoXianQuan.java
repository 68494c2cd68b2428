/*
 * Persistent promotion entry holding a price and a caption. It is built from the Di alone with no
 * remote id, unlike AppealMessage, Comment and Fans.
 */
package com.norsato.chezhang.sns;

import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.tern.ext.AbstractPersistent;

/**
 * 宣传线圈
 * 
 */
public class PromoXianQuan extends AbstractPersistent<SnsDi> {

	private double m_Price;
	private String m_Promocaption;

	public PromoXianQuan(SnsDi persistenceDi) {
		super(persistenceDi);
	}

	public void setPrice(double price) {
		m_Price = price;
	}

	public double getPrice() {
		return m_Price;
	}

	public void setPromoCaption(String promoCaption) {
		m_Promocaption = promoCaption;
	}

	public String getPromoCaption() {
		return m_Promocaption;
	}
}
