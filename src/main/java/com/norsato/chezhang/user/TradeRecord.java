/*
 * Data holder for one trade: a double amount, a Date time and a channel string, each read and
 * written through final getters and setters with no validation.
 */
package com.norsato.chezhang.user;

import java.util.Date;

public class TradeRecord {
    private double amount;
    private Date time;
    private String channel;

    public final double getAmount() {
        return amount;
    }

    public final void setAmount(double amount) {
        this.amount = amount;
    }

    public final String getChannel() {
        return channel;
    }

    public final void setChannel(String channel) {
        this.channel = channel;
    }

    public final void setTime(Date date) {
        time = date;
    }

    public final Date getTime() {
        return time;
    }
}
