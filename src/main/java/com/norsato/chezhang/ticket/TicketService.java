package com.norsato.chezhang.ticket;

import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.tern.NameItem;

import java.util.Date;
import java.util.List;

/**
 * Ticket operations. Methods taking xqData pass the string through; this interface does not read
 * it.
 */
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
     * The no-argument overload takes none of the OrderParams inputs.
     */
    Order createOrder(OrderParams params);

    Order createOrder();

    Order addBookOnPhoneOrder(Date date, String phone);

    Coach updateCoachMsg(String xqData);

    Order updateOrderdata(String xqData);

    String loadInsuranceTipsLink();

    String loadBuyTipsLink();

    ImageInfo loadTicketPic();

    /**
     * The result tells whether the reservation for departAt was accepted.
     */
    boolean ticketReservation(String orderId, Date departAt);

    ReservationParams reservationParams(String orderId);

    boolean statBooking(String xqData);

    NameItem[] insuranceList();

    String loadAutoJoinXqResult(String xqData);

    boolean updateRegisterPersister();

    Order notifyPay(String xqData);
}
