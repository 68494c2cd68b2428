/*
 * Persistent log entry for a reward earned by a user action. It stores the action type as an int
 * id matching one of the TYPE_ constants, along with route group, operation, reference, reward
 * strings and reward time. The fields are plain getters and setters; only markTimestamp stamps the
 * current time and flags the entry, through markPersistent and then markUpdate.
 */
package com.norsato.chezhang.user;

import com.norsato.chezhang.user.di.UserDi;
import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class RewardLog extends AbstractPersistent<UserDi> {
    public static NameItem TYPE_SALE = new NameItem("购票", 1);
    public static NameItem TYPE_SHARE = new NameItem("分享", 2);
    public static NameItem TYPE_BOOKING = new NameItem("订票", 3);
    public static NameItem TYPE_RELP_ACCEPT = new NameItem("回复被采纳", 4);
    public static NameItem TYPE_COMMENT = new NameItem("发布点评", 5);
    public static NameItem TYPE_COMMMENT_PRAISE = new NameItem("点评被赞", 6);
    public static NameItem TYPE_RECOMMEND_ROUTE_SUCCESS = new NameItem("推荐线路成功", 7);
    /**
     * Collects the seven type items, ids 1 to 7, in one array.
     */
    public static NameItem[] TYPE_ALL = new NameItem[]{TYPE_SALE, TYPE_SHARE, TYPE_BOOKING, TYPE_RELP_ACCEPT, TYPE_COMMENT, TYPE_COMMMENT_PRAISE, TYPE_RECOMMEND_ROUTE_SUCCESS};

    private Date m_Timestamp;
    private String m_RouteGroup;
    private String m_Operation;
    private String[] m_Rewards;
    private String m_Refrence;
    private Date m_RewardTime;
    private int m_Type;

    public RewardLog(UserDi di, String id) {
        super(di, id);
    }

    public String getRouteGroup() {
        return m_RouteGroup;
    }

    public String getOperation() {
        return m_Operation;
    }

    public String[] getRewards() {
        return m_Rewards;
    }

    public Date getRewardTime() {
        return m_RewardTime;
    }

    public void setRouteGroup(String routeGroup) {
        this.m_RouteGroup = routeGroup;
    }

    public void setOperation(String operation) {
        this.m_Operation = operation;
    }

    public void setRewards(String[] rewards) {
        this.m_Rewards = rewards;
    }

    public void setRewardTime(Date rewardTime) {
        this.m_RewardTime = rewardTime;
    }

    public int getType() {
        return m_Type;
    }

    public void setType(int type) {
        this.m_Type = type;
    }

    public String getRefrence() {
        return m_Refrence;
    }

    public void setRefrence(String refrence) {
        this.m_Refrence = refrence;
    }

    /**
     * Sets the stamp without flagging the entry for saving, unlike markTimestamp.
     */
    public void setTimestamp(Date date) {
        this.m_Timestamp = date;
    }

    public Date getTimeStamp() {
        return this.m_Timestamp;
    }

    /**
     * Matches on id alone; a null item never matches, and an unset type of 0 matches none of the
     * constants here.
     */
    public boolean isType(NameItem ni) {
        return (ni != null) && (m_Type == ni.id);
    }

    public void markTimestamp() {
        m_Timestamp = new Date();
        markPersistent();
        markUpdate();
    }

}
