/*
 * Represents a route group that is stored and loaded through SnsDi. Plain getters and setters keep
 * its fields in memory: name, number, state, counts, tags, conductor and contribution values. Each
 * remote operation (comments, chat, appeals, rankings, attention, rules, routes, shares) is
 * forwarded to the SnsDi from getPersistenceDi(), with this group's
 * getPersistenceId().getRemoteId() as the group key. contributeLacked is worked out from two of
 * the fields, and isState compares the stored state with the STATUS_ constants. markTimestamp is
 * the only method that touches the inherited persistence markers.
 */
package com.norsato.chezhang.sns;

import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.sns.params.AppealParams;
import com.norsato.chezhang.sns.params.ChatParams;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.user.User;
import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;
import java.util.List;

public class RouteGroup extends AbstractPersistent<SnsDi> {

	/**
	 * Each status pairs a display label with an id, and isState matches on the id alone; a stored
	 * state of 3, for example, matches STATUS_SAFEGUARD.
	 */
	public static NameItem STATUS_ONLINE = new NameItem("已上线", 1);
	public static NameItem STATUS_OFFLINE = new NameItem("未上线", 2);
	public static NameItem STATUS_SAFEGUARD = new NameItem("维护中", 3);
	public static NameItem STATUS_DELETE = new NameItem("已删除", 4);
	/**
	 * Holds three of the four statuses; STATUS_DELETE (id 4) is not in this array.
	 */
	public static NameItem[] STATUS_ALL = { STATUS_ONLINE, STATUS_OFFLINE, STATUS_SAFEGUARD };

	private User m_Conductor;
	private int m_Contribute;// 贡献值
	private String m_Name;
	private String m_Number;
	/**
	 * Holds a raw int that isState compares with a NameItem id; setState stores any value without
	 * checking it against the four constants.
	 */
	private int m_State;// 路圈状态
	private Date m_Timestamp;

	private String[] m_CommTags;
	private String[] m_UsualTags;
	/**
	 * Public and written directly by callers; no method in this class reads or updates it.
	 */
	public int unReadNumber;//未读消息数

	/**
	 * 路圈的粉丝数
	 */
	private int m_FansAmount;
	private Date m_CreateTime;
	private int m_AppealNum;
	private int m_CommentNum;
	/**
	 * The contribution target; contributeLacked subtracts m_Contribute from it.
	 */
	private int m_ContibuteInneed;

	/**
	 * The id goes to AbstractPersistent, and every forwarding method below reads back its remote
	 * id as the group key for SnsDi.
	 */
	public RouteGroup(SnsDi di, String id) {
		super(di, id);
	}

	public int getFansAmount() {
		return m_FansAmount;
	}

	public void setFansAmount(int fansAmount) {
		this.m_FansAmount = fansAmount;
	}

	public Date getCreateTime() {
		return m_CreateTime;
	}

	public void setCreateTime(Date createTime) {
		this.m_CreateTime = createTime;
	}

	public List<Comment> getComments(int start) {
		// start is passed unchanged to SnsDi, which pages the comment list from that offset;
		// getAppealList pages appeals the same way.
		return getPersistenceDi().loadComments(getPersistenceId().getRemoteId(), start);
	}

	public boolean createComment(CommentParams comment) {
		return getPersistenceDi().releaseComment(getPersistenceId().getRemoteId(), comment);
	}

	public boolean chiefPk() {
		return getPersistenceDi().chiefPk(getPersistenceId().getRemoteId());
	}

	public List<User> rankingList() {
		return getPersistenceDi().rankingList(getPersistenceId().getRemoteId());
	}

	public boolean groupChatInText(ChatParams params) {
		return getPersistenceDi().groupChatInText(getPersistenceId().getRemoteId(), params);
	}

	/**
	 * Unlike groupChatInText, which returns only success, this passes back whatever String SnsDi
	 * returns for the image message.
	 */
	public String groupChatInImage(ChatParams params) {
		return getPersistenceDi().groupChatInImage(getPersistenceId().getRemoteId(), params);
	}

	public AppealMessage createAppeal(AppealParams params) {
		return getPersistenceDi().createAppeal(getPersistenceId().getRemoteId(), params);
	}

	public List<AppealMessage> getAppealList(int start) {
		return getPersistenceDi().getAppealList(getPersistenceId().getRemoteId(), start);
	}

	public List<ChatRecord> getChatMessage() {
		return getPersistenceDi().getChatMessage(getPersistenceId().getRemoteId());
	}

	public int getAppealNum() {
		return m_AppealNum;
	}

	public void setAppealNum(int appealNum) {
		this.m_AppealNum = appealNum;
	}

	public int getCommentNum() {
		return m_CommentNum;
	}

	public void setCommentNum(int commentNum) {
		this.m_CommentNum = commentNum;
	}

	public int getContibuteInneed() {
		return m_ContibuteInneed;
	}

	public void setContibuteInneed(int contibuteInneed) {
		this.m_ContibuteInneed = contibuteInneed;
	}

	/**载入粉丝在此路圈的贡献度
	 * @param fansId 用户号
	 * @return 粉丝的贡献度
	 */
	public int loadFansContribute(String fansId) {
		return getPersistenceDi().loadFansContribute(getPersistenceId().getRemoteId(), fansId);
	}
	/**
	 * 载入授权圈的规则
	 */
	public List<XianQuanRule> loadXianQuanRule() {
		// Forwards to SnsDi.loadXuanQianRule, whose name is spelled differently from this method.
		return getPersistenceDi().loadXuanQianRule(getPersistenceId().getRemoteId());
	}
	/**
	 * 此路圈是否已经对用户fansId，进行了分享
	 * @param fansId 粉丝用户号
	 * @return 已分享则返回true，否则false
	 */
	public boolean hasShare(String fansId) {
		return getPersistenceDi().hasShared(getPersistenceId().getRemoteId(), fansId);
	}

	/**
	 * 未授权路圈
	 * 
	 * @return 离授权，还差多少贡献值
	 */
	public int contributeLacked() {
		// Not clamped at zero. With a target of 100 and a contribution of 30 it returns 70; once
		// the contribution passes the target the result is negative.
		return m_ContibuteInneed - m_Contribute;
	}

	/**
	 * 关注路圈
	 */
	public boolean routeAttention() {
		return getPersistenceDi().routeAttention(getPersistenceId().getRemoteId());
	}

	/**
	 * 取消关注路圈
	 */
	public boolean routeUnAttention() {
		return getPersistenceDi().routeUnAttention(getPersistenceId().getRemoteId());
	}

	public int getContribute() {
		return m_Contribute;
	}

	public void setContribute(int contribute) {
		this.m_Contribute = contribute;
	}

	public void setConductor(User conductor) {
		this.m_Conductor = conductor;
	}

	public User getConductor() {
		return m_Conductor;
	}

	public void setTimestamp(Date timestamp) {
		this.m_Timestamp = timestamp;
	}

	public Date getTimestamp() {
		return m_Timestamp;
	}

	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		this.m_Name = name;
	}
	
	public void setNumber(String number){
		m_Number = number;
	}
	
	public String getNumber(){
		return m_Number;
	}

	public void setState(int state) {
		this.m_State = state;
	}

	public int getState() {
		return m_State;
	}

	public String[] getCommTags() {
		// Returns the stored array itself, so a caller that changes its elements changes this
		// group's tags; setCommTags and the usual-tag pair also keep the array they are given.
		return m_CommTags;
	}

	public void setCommTags(String[] tags) {
		this.m_CommTags = tags;
	}

	public String[] getUsualTags() {
		return m_UsualTags;
	}

	public void setUsualTags(String[] tags) {
		this.m_UsualTags = tags;
	}

	public void markTimestamp() {
		// The time is set first, then markPersistent and markUpdate run in that order, so both are
		// called after the new time is in place.
		m_Timestamp = new Date();
		markPersistent();
		markUpdate();
	}

	public boolean isState(NameItem ni) {
		// Returns false for a null item instead of throwing.
		return null != ni && m_State == ni.id;
	}

	public List<Route> listRoutes() {
		return getPersistenceDi().loadRoutes(getPersistenceId().getRemoteId());
	}
}
