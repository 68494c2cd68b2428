/*
 * Plain holder of four strings for a requested route: start station, end station, serving line and
 * an in-need value, each set and read as given without checks.
 */
package com.norsato.chezhang.sns.params;

public class RouteInNeed {
    private String m_StStation;
    private String m_EndStation;
    private String m_ServeLine;
    private String m_InNeed;

    public String getStStation() {
        return m_StStation;
    }

    public void setStStation(String stStation) {
        m_StStation = stStation;
    }

    public String getEndStation() {
        return m_EndStation;
    }

    public void setEndStation(String endStation) {
        m_EndStation = endStation;
    }

    public String getServeLine() {
        return m_ServeLine;
    }

    public void setServeLine(String serveLine) {
        m_ServeLine = serveLine;
    }

    public String getInNeed() {
        return m_InNeed;
    }

    public void setInNeed(String inNeed) {
        m_InNeed = inNeed;
    }
}
