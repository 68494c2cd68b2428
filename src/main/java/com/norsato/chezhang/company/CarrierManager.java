/*
 * Contract for listing recently viewed carriers, getting a default carrier, loading one from the
 * server and recording a viewed carrier id.
 */
package com.norsato.chezhang.company;

import java.util.List;

/**
 * 承运商
 * 
 */
public interface CarrierManager {

	List listCarriers();

	Carrier getDefaultCarrier();

	/**
	 * 从服务端加载承运商
	 */
	Carrier loadCarrier(String id);

	/**
	 * 记录最近用户浏览的承运商
	 * 
	 * @param carrierId
	 */
	void recordRecentCarrier(String carrierId);
}
