package com.norsato.chezhang.ticket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.norsato.util.DateHelper;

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
     * Both dates must be set. Local calendar days are counted: begin on the 1st and last on the 3rd
     * gives 3 dates. Each date is one calendar day after the one before,
     * keeping the begin time. A last date before the begin date gives an empty list.
     */
    public List<Date> getReservateDates() {
        long days = DateHelper.getDateDifference(m_LastDate, m_BeginDate) + 1;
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
        return DateHelper.getDateDifference(date, m_BeginDate) >= 0
                && DateHelper.getDateDifference(date, m_LastDate) <= 0;
    }

}
