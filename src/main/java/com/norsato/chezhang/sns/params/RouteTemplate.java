/*
 * Describes a route template by start and end station, name, price and an ordered list of
 * intermediate stay stations.
 */
package com.norsato.chezhang.sns.params;

import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.List;

public class RouteTemplate {
    private String m_StStation;
    private String m_EndStation;
    private String m_Name;
    private double m_Price;
    /**
     * Null until the first accepted addStayStation call or a setStayStations call, so
     * getStayStations can return null.
     */
    private List<String> m_StayStations;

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

    public List<String> getStayStations() {
        return m_StayStations;
    }

    public void setStayStations(List<String> stayStations) {
        m_StayStations = stayStations;
    }

    public double getPrice() {
        return m_Price;
    }

    public void setPrice(double price) {
        m_Price = price;
    }

    /**
     * Skips values that Misc.isEmpty rejects, creates the list on first use and appends in call
     * order; duplicates are added again. Adding A then B yields [A, B].
     */
    public void addStayStation(String stayStation) {
        if (!Misc.isEmpty(stayStation)) {
            if (m_StayStations == null) {
                m_StayStations = new ArrayList<String>();
            }
            m_StayStations.add(stayStation);
        }
    }

    public void setName(String name) {
        m_Name = name;
    }

    public String getName() {
        return m_Name;
    }
}
