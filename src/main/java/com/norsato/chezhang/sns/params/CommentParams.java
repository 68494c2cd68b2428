/*
 * Holds one route comment as a persistent record: three integer scores, tags, text, boarding and
 * arrival points with times and GIS ids, plus coach, route, an Xq id and a minimum cost. Three int
 * states track whether the comment was sent and whether start and arrival were signed, each
 * compared against the id of a NameItem constant. The mark, save and reset methods change state
 * and then call markTimestamp, which flags the record through the base class's markPersistent and
 * markUpdate. The plain setters change fields without flagging.
 */
package com.norsato.chezhang.sns.params;

import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class CommentParams extends AbstractPersistent<SnsDi> {
    /**
     * Send-state labels paired with their ids; hasSent, markSended and tryReset compare and assign
     * only the id.
     */
    public static NameItem
            SEND_STATUS_UNSEND = new NameItem("未发布", 0),
            SEND_STATUS_SENDED =new NameItem("已发布", 1);

    public static NameItem
            SIGN_STATUS_UNSIGNED = new NameItem("未签到", 0),
            SIGN_STATUS_SIGNED =new NameItem("已签到", 1);

    /**
     * Arrays collecting each group's items in id order.
     */
    public static NameItem[] SEND_STATUS_ALL={SEND_STATUS_UNSEND, SEND_STATUS_SENDED};
    public static NameItem[] SIGN_STATUS_ALL={SIGN_STATUS_UNSIGNED, SIGN_STATUS_SIGNED};

    private int m_BusScore;
    private int m_StationScore;
    private int m_ServerScore;
    private String[] m_Tags;
    private String m_Content;
    private int m_SendState;
    private String m_StartPoint;
    private Date m_StartTime;
    private String m_ArrivedPoint;
    private Date m_ArrivedTime;
    private int m_StartSignState;
    private int m_ArrivedSignState;
    private String m_StartGisId;
    private String m_ArrivedGisId;
    private String m_Coach;
    private String m_Route;
    private String m_XqId;
    private int m_MinCost;

    /**
     * Sets all three states to the unsend and unsigned ids; unlike the mark methods it does not
     * call markTimestamp.
     */
    public void initState() {
        m_SendState = SEND_STATUS_UNSEND.id;
        m_StartSignState = SIGN_STATUS_UNSIGNED.id;
        m_ArrivedSignState = SIGN_STATUS_UNSIGNED.id;
    }

    public CommentParams(SnsDi context, String cmId) {
        super(context, cmId);
    }

    public void setStationScore(int score) {
        m_StationScore = score;
    }

    public int getStationScore() {
        return m_StationScore;
    }

    public void setBusScore(int score) {
        m_BusScore = score;
    }

    public int getBusScore() {
        return m_BusScore;
    }

    public void setServerScore(int score) {
        m_ServerScore = score;
    }

    public int getServerScore() {
        return m_ServerScore;
    }

    public String getRoute() {
        return m_Route;
    }

    public void setRoute(String route) {
        m_Route = route;
    }

    public String getCoach() {
        return m_Coach;
    }

    public void setCoach(String coach) {
        m_Coach = coach;
    }

    public String[] getTags() {
        return m_Tags;
    }

    public void setTags(String[] tags) {
        m_Tags = tags;
    }

    public void setContent(String content) {
        m_Content = content;
    }

    public String getContent() {
        return m_Content;
    }

    public String getStartPoint() {
        return m_StartPoint;
    }

    public void setStartPoint(String onPoint) {
        m_StartPoint = onPoint;
    }

    public Date getStartTime() {
        return m_StartTime;
    }

    public void setStartTime(Date time) {
        m_StartTime = time;
    }

    public String getArrivedPoint() {
        return m_ArrivedPoint;
    }

    /**
     * Named setArrivePoint, but it stores the value that getArrivedPoint returns.
     */
    public void setArrivePoint(String offPoint) {
        m_ArrivedPoint = offPoint;
    }

    public Date getArrivedTime() {
        return m_ArrivedTime;
    }

    public void setArrivedTime(Date time) {
        m_ArrivedTime = time;
    }

    public int getSendState() {
        return m_SendState;
    }

    /**
     * Sets the sent id and flags the record; setSended below stores any int without flagging, so
     * any value other than SEND_STATUS_SENDED.id makes hasSent false.
     */
    public void markSended() {
        m_SendState = SEND_STATUS_SENDED.id;
        markTimestamp();
    }
    public void setSended(int send) {
        m_SendState=send;
    }
    public int getStartSignState() {
        return m_StartSignState;
    }

    /**
     * Marks the start as signed and overwrites m_StartTime with the current time, replacing any
     * time given through setStartTime, then flags the record.
     */
    public void marktStartSigned() {
        m_StartSignState = SIGN_STATUS_SIGNED.id;
        m_StartTime = new Date();
        markTimestamp();
    }
    public void setStarted(int start) {
        m_StartSignState=start;
    }
    public int getArrivedSignState() {
        return m_ArrivedSignState;
    }

    /**
     * Same steps as marktStartSigned for the arrival side: sets the arrival state and sets
     * m_ArrivedTime to now.
     */
    public void marktArrivedSigned() {
        m_ArrivedSignState = SIGN_STATUS_SIGNED.id;
        m_ArrivedTime = new Date();
        markTimestamp();
    }

    public void setArrived(int arrive) {
        m_ArrivedSignState=arrive;
    }

    /**
     * Shared flagging step for every mark, save and reset method in this class; it records no time
     * of its own here.
     */
    public void markTimestamp() {
        markPersistent();
        markUpdate();
    }

    public boolean hasSent() {
        return m_SendState == SEND_STATUS_SENDED.id;
    }

    public boolean hasStartSigned(){
        return m_StartSignState == SIGN_STATUS_SIGNED.id;
    }

    public boolean hasArrivedSigned() {
        return m_ArrivedSignState == SIGN_STATUS_SIGNED.id;
    }

    public String getStartGisId() {
        return m_StartGisId;
    }

    /**
     * Stores the start GIS id and flags the record, whereas setStartGisId only stores it.
     */
    public void saveStartGidId(String onId) {
        setStartGisId(onId);
        markTimestamp();
    }

    public void setStartGisId(String onId) {
        m_StartGisId = onId;
    }

    public String getArrivedGisId() {
        return m_ArrivedGisId;
    }

    public void saveArrivedGisId(String offId) {
        setArrivedGisId(offId);
        markTimestamp();
    }

    public void setArrivedGisId(String offId) {
        m_ArrivedGisId = offId;
    }
    public void setXqId(String xq){
        m_XqId=xq;
    }
    public String getXqId(){
        return m_XqId;
    }
    public int getMinCost(){
        return m_MinCost;
    }
    public void setMinCost(int mincost){
        m_MinCost=mincost;
    }
    /**
     * Does nothing unless the comment was sent. A sent comment has its scores, tags, text, points,
     * times, GIS ids, Xq id and min cost cleared and its states returned to unsend and unsigned,
     * then is flagged; m_Coach and m_Route are kept, so the record still points at the same coach
     * and route.
     */
    public void tryReset() {
        if (hasSent()) {
            m_Tags = null;
            m_StationScore = 0;
            m_BusScore = 0;
            m_ServerScore=0;
            m_Content = null;
            m_StartPoint = null;
            m_ArrivedPoint = null;
            m_StartTime = null;
            m_ArrivedTime = null;
            m_SendState = SEND_STATUS_UNSEND.id;
            m_StartSignState = SIGN_STATUS_UNSIGNED.id;
            m_ArrivedSignState = SIGN_STATUS_UNSIGNED.id;
            m_StartGisId = null;
            m_ArrivedGisId = null;
            m_XqId=null;
            m_MinCost=0;
            markTimestamp();
        }
    }
}
