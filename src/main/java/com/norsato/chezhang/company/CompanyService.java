package com.norsato.chezhang.company;

import java.util.List;

/**
 * 班车服务公司服务
 */
public interface CompanyService {

	/**
	 * 加载小圈车
	 */
	Carrier loadZuoCheCarrier();

	/**
	 * 可用班车公司列表
	 */
	List<Carrier> listValiableCarrier();

	/**
	 * 从远程加载服务公司信息
	 */
	Carrier loadCarrierMsg(String carrierId);

	/**
	 * 更新可用班车服务公司列表
	 */
	void updateCarrierList(String carrierId);
}
