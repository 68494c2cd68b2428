/*
 * Holds a dated ticket record built from a route, a coach, a trip or a bare route id, plus
 * settable extra info, checked flag and count. Each constructor fills only the fields its source
 * provides and leaves the rest null or zero. toString joins six of the text fields with commas.
 */
package com.norsato.chezhang.ticket;

import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.traffic.Trip;
import com.norsato.tern.util.StringUtil;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public final class TicketRecord implements Serializable {
    private Date date;
    private String fromCode;
    private String routeId;

    private String toCode;
    private String subject;
    private String extraInfo;
    private String seatInfo;
    /**
     * Stored as 1 or 0 through setChecked rather than as a boolean.
     */
    private int checked;
    private int count;
    private double price;
    private String coachId;

    /**
     * Delimiter placed between the fields in toString.
     */
    private static String SEPARATOR = ",";

    /**
     * Same as the route-and-date constructor plus the seat info; routeId comes from the route's
     * persistence id, and the codes come from the start and end station gates.
     */
    public TicketRecord(Route route, String seatInfo, Date date) {
        this.date = date;
        routeId = route.getPersistenceId().getId();
        subject = route.getRouteNo();
        toCode = route.getEndStation().getGate();
        fromCode = route.getStartStation().getGate();
        this.seatInfo = seatInfo;
    }

    /**
     * Only the id and the date are set; subject, codes and seat info stay null.
     */
    public TicketRecord(String routeId, Date date) {
        this.date = date;
        this.routeId = routeId;
    }

    /**
     * The only constructor that sets price and coachId; subject is the from name, an arrow, then
     * the to name, e.g. stations A and B give A→B.
     */
    public TicketRecord(Coach coach, Date date) {
        this.date = date;
        fromCode = coach.getFromStation().getGate();
        toCode = coach.getToStation().getGate();
        subject = coach.getFromStation().getName() + "→" + coach.getToStation().getName();
        price = coach.getActualPrice();
        coachId = coach.getPersistenceId().getId();
    }

    /**
     * Builds codes and subject like the coach constructor, but routeId, coachId and price stay
     * unset.
     */
    public TicketRecord(Trip trip, Date date) {
        this.date = date;
        fromCode = trip.getFromStation().getGate();
        toCode = trip.getToStation().getGate();
        subject = trip.getFromStation().getName() + "→" + trip.getToStation().getName();
    }

    public TicketRecord(Route route, Date date) {
        this.date = date;
        routeId = route.getPersistenceId().getId();
        subject = route.getRouteNo();
        toCode = route.getEndStation().getGate();
        fromCode = route.getStartStation().getGate();
    }

    public final Date getDate() {
        return date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final String getRouteId() {
        return routeId;
    }

    public final String getFromCode() {
        return fromCode;
    }

    public final String getToCode() {
        return toCode;
    }

    public final String getSubject() {
        return subject;
    }

    public final double getPrice() {
        return price;
    }

    public final String getCoachId() {
        return coachId;
    }

    /**
     * Fields go in the order routeId, fromCode, toCode, subject, extraInfo, seatInfo, each passed
     * through StringUtil.toString; date, price, count, checked and coachId are left out.
     */
    public final String toString() {
        StringBuilder bld = new StringBuilder();

        bld.append(StringUtil.toString(routeId)).append(SEPARATOR)
                .append(StringUtil.toString(fromCode)).append(SEPARATOR)
                .append(StringUtil.toString(toCode)).append(SEPARATOR)
                .append(StringUtil.toString(subject)).append(SEPARATOR)
                .append(StringUtil.toString(extraInfo)).append(SEPARATOR)
                .append(StringUtil.toString(seatInfo));

        return bld.toString();
    }

    public final String getExtraInfo() {
        return extraInfo;
    }

    public final void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public final String getSeatInfo() {
        return seatInfo;
    }

    public final void setChecked(boolean checked) {
        // true is stored as 1 and false as 0.
        this.checked = (checked ? 1 : 0);
    }

    public final int getChecked() {
        return checked;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }
}
