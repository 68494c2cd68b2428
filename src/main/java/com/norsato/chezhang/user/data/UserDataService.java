/*
 * Declares the local user-data operations, extending DataAccess, with no code of its own. The
 * methods cover a login check, history and unread counts, saved routes, stations, orders, prices
 * and seats, ticket bitmaps, usual passengers, cache clearing, avatar saving and paged record
 * lists, and every list comes back as a raw List.
 */
package com.norsato.chezhang.user.data;

import android.graphics.Bitmap;

import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.tern.ext.DataAccess;

import java.util.Date;
import java.util.List;

/*
 * 本地用户数据访问接口
 */
public interface UserDataService
extends DataAccess
{
	// 获取 历史记录列表
	public List getHistoryList(boolean bUnread);
	/**
	 * Returns only a number, so the caller cannot tell from this signature which history entries
	 * were counted.
	 */
	public int getUnreadCount();
	
	/** 用户登录验证 */
	public boolean verifyUser(String logId, String passwd);
	
	/** 获取 历史路线列表 */
	public List getRouteList();
	
	/** 获取 历史站点列表 */
	public List getStationList();
	
	/** 获取 历史订单列表 */
	public List getOrderList();
	
	/** 获取 价格列表  */
	public double[] getPriceList();
	
	/** 获取 座位数列表 */
	public int[] getSeatCounts();
	
	/** 获取 最后一张订单 */
	public Order getLastOrder();
	
	/** 显示ticket Thumb图片 */
	public Bitmap buildTicketThumb(String title, String thumbFile, Date getOffTime, boolean bPrint);

	/** 显示ticket 图片 */
	public Bitmap buildTicketImage(String title, String imgFile, Date getOffTime, boolean bPrint);
	
	/** 获取 乘客列表 */
	public List getPassengers(boolean bLike);

	/** 按名称获取 乘客列表  */
	public List getPassengersByName(String likeName);
	
	/**
	 *  按姓名与证件查找常用乘客
	 */
	public UsualPassenger findUsualPassenger(String name, String idType, String idNum);
	
	/** 添加/修改 乘客 */
	public UsualPassenger saveUsualPassenger(UsualPassenger up);

	/** 删除乘客 */
	public boolean deleteUsualPassenger(UsualPassenger up);
	
	/** 清除缓存记录  */
	public void clearCache(String type);
	
	/** 保存头像 */
	public boolean saveAvatar(byte[] data);
	
	/** 分页请求记录列表 */
	public List getPagedList(int fetchType, int startPosition);
	// 按不同分类获取数据
	public List getTicketsPage(int startPosition);
	/**
	 * Each page call takes only a start position and no page size, so the page length is decided
	 * by the implementing class.
	 */
	public List getOrdersPage(int startPosition);
	public List getRefundsPage(int startPosition);
	public List getCouponsPage(int startPosition);
}
