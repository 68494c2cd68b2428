package com.norsato.chezhang.ticket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 预定参数
 */
public class ReservationParams {

    private Date m_BeginDate;
    private Date m_LastDate;
    /**
     * Hours are stored only; neither method below reads them.
     */
    private int m_BeginHour;
    private int m_LastHour;

    public Date getBeginDate() {
        return m_BeginDate;
    }

    public void setBeginDate(Date beginDate) {
        m_BeginDate = beginDate;
    }

    public Date getLastDate() {
        return m_LastDate;
    }

    public void setLastDate(Date lastDate) {
        m_LastDate = lastDate;
    }

    public int getBeginHour() {
        return m_BeginHour;
    }

    public void setBeginHour(int beginHour) {
        m_BeginHour = beginHour;
    }

    public int getLastHour() {
        return m_LastHour;
    }

    public void setLastHour(int lastHour) {
        m_LastHour = lastHour;
    }

    /**
     * Both dates must be set. Days are counted as whole local days since the epoch: begin on day 100
     * and last on day 102 gives 3 dates. Each date is one calendar day after the one before,
     * keeping the begin time. A last date before the begin date gives an empty list.
     */
    public List<Date> getReservateDates() {
        int millisPerDay = 86400000;
        TimeZone tz = TimeZone.getDefault();
        long days = (m_LastDate.getTime() + tz.getOffset(m_LastDate.getTime())) / millisPerDay
                - (m_BeginDate.getTime() + tz.getOffset(m_BeginDate.getTime())) / millisPerDay + 1;
        Calendar c = Calendar.getInstance();
        c.setTime(m_BeginDate);
        List<Date> list = new ArrayList<Date>();
        for (int i = 0; i < days; i++) {
            list.add(c.getTime());
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return list;
    }

    /**
     * Inclusive at both ends; time of day is not compared.
     */
    public boolean canReservate(Date date) {
        return dayKey(date) >= dayKey(m_BeginDate) && dayKey(date) <= dayKey(m_LastDate);
    }

    private static int dayKey(Date d) {
        return d.getYear() * 10000 + d.getMonth() * 100 + d.getDate();
    }

}
