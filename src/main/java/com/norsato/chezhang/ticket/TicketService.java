/*
 * Declares the ticket operations the app works through: coach searches, creating and listing
 * orders, phone bookings, reservations, insurance and tips links, and refund details. Several
 * methods take a single xqData string and return an updated coach, order or flag.
 */
package com.norsato.chezhang.ticket;

import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.tern.NameItem;

import java.util.Date;
import java.util.List;

public interface TicketService {

    /**
     * 搜索班次
     */
    List<Coach> loadCoaches(CoachSearchParams param);

    List<Coach> loadAlertCoaches(CoachSearchParams param);

    Coach createCoach();

    /**
     * 获得当前购票列表订单
     */
    List<Order> searchOrder(int state);

    /**
     * The params carry both legs; a null back coach in OrderParams marks a one-way order.
     */
    Order createOrder(OrderParams params);

    Order createOrder();

    Order addBookOnPhoneOrder(Date date, String phone);

    Coach updateCoachMsg(String xqData);

    Order updateOrderdata(String xqData);

    String loadInsuranceTipsLink();

    String loadBuyTipsLink();

    ImageInfo loadTicketPic();

    boolean ticketReservation(String orderId, Date departAt);

    ReservationParams reservationParams(String orderId);

    boolean statBooking(String xqData);

    NameItem[] insuranceList();

    String loadAutoJoinXqResult(String xqData);

    boolean updateRegisterPersister();

    Order notifyPay(String xqData);

    /**
     * 两地之间的班次，按页；失败时返回null
     */
    List<Coach> searchCoaches(SearchParam param);

    /**
     * 两地之间的付费路线班次（普通搜索没有结果时用），按页；失败时返回null
     */
    List<Coach> searchPayCoaches(SearchParam param);

    /**
     * 订单的退票情况：能否线上退票、易退票，手续费和说明；失败时返回null
     */
    TicketDetail loadRefundSituation(String orderId);

    /**
     * 免童票说明页的地址，按班次是否支持免票儿童取不同的说明
     */
    String loadChildRuleLink(boolean supportFreeChild);
}
