/*
 * Pairs a Route with a coach group id, using plain getters and setters.
 */
package com.norsato.chezhang.traffic;

/**
 * 班次与线路对象
 */
public class ChieftionRoute {
    // 线路实体
    private Route m_Route;
    // 班次编号
    private String m_GroupId;

    /**
     * Sets both fields in one call on an instance that already exists.
     */
    public void ChieftionRoute(Route route, String groupId){
        m_Route = route;
        m_GroupId = groupId;
    }

    public Route getRoute() {
        return m_Route;
    }

    public void setRoute(Route route) {
        this.m_Route = route;
    }

    public String getGroupId() {
        return m_GroupId;
    }

    public void setGroupId(String groupId) {
        this.m_GroupId = groupId;
    }
}
