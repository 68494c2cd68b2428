/*
 * An Order subclass for phone-booked orders that keeps its own coach name, departure time and
 * order number. The coach name starts as a fixed default label.
 */
package com.norsato.chezhang.ticket;

import com.norsato.chezhang.ticket.di.TicketDi;

import java.util.Date;

public class BookOrder extends Order {

    private String m_CoachName = "电话预订订单";

    private Date m_DepartTime;

    private String m_OrderNumber;

    public BookOrder(TicketDi di, String orderId) {
        super(di, orderId);
        // Sets the creation time when the object is built, not at any later point.
        m_CreateTime = new Date();
    }

    public String getCoachName() {
        return m_CoachName;
    }

    public void setCoachName(String name) {
        m_CoachName = name;
    }

    public Date getDepartTime() {
        return m_DepartTime;
    }

    public void setDepartTime(Date time) {
        m_DepartTime = time;
    }

    /**
     * Returns the number given to setOrderNumber, which stays null until that setter is called.
     */
    @Override
    public String getOrderNumber() {
        return m_OrderNumber;
    }

    public void setOrderNumber(String number) {
        m_OrderNumber = number;
    }

}
