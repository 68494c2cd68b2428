/*
 * Adds route lookup, reverse-coach listing, refund, cancel, alter and pay operations to
 * BusinessDi, most of them keyed by an xqData string. pay returns a PayForm, whose testUrl decides
 * between test and live pay mode.
 */
package com.norsato.chezhang.ticket.di;

import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.PayForm;
import com.norsato.tern.ext.BusinessDi;

import java.util.Date;
import java.util.List;

public interface TicketDi extends BusinessDi {

    public RouteGroup getRoute(String xqData);

    public List<Coach> listReverseCoaches(String orderNumber, Date departAt);

    public boolean applyRefund(String xqData);

    public boolean applyRefund(String orderId, String cause, double poundage, boolean easy);

    public boolean applyCancel(String xqData);

    public boolean applyAlter(String xqData, List<String> coachGroupId, List<String> back);

    public PayForm pay(String xqData, int orderType);
}
