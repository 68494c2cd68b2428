/*
 * Declares the client-side social service. It polls push messages, keeps three separate pull
 * timestamps (broadcast, group and peer), and sends pushed messages on to consult talks, system
 * messages or chat records. It also searches, loads and follows route groups, stations and the
 * xianquan circles, and it handles comments, appeals, feedback, QR codes and sign-in. The
 * pull-time getters return a boxed Long while the setters take a primitive long, so a caller that
 * unboxes a getter result has to allow for null. Paging methods take a start offset; some loaders
 * take a message id from a system message.
 */
package com.norsato.chezhang.sns;

import android.content.Context;

import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.sns.message.ConsultTalk;
import com.norsato.chezhang.sns.message.PushMessage;
import com.norsato.chezhang.sns.message.SystemMessage;
import com.norsato.chezhang.sns.params.AppealParams;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.sns.params.ConsultParams;
import com.norsato.chezhang.sns.params.RouteInNeed;
import com.norsato.chezhang.sns.params.RouteTemplate;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.traffic.GroupResource;
import com.norsato.chezhang.traffic.StationInRoute;
import com.norsato.chezhang.user.User;

import java.util.List;

/**
 * Some push routers hand back the object they created (pushMsgToCarrierConsultTalk gives a
 * ConsultTalk, pushMsgToChatRecord gives a ChatRecord), while pushMsgToConsultTalk, the ticket,
 * order and order-token variants and pushMsgToSystemMsg return only a boolean. releaseComment and
 * isFansWithCoach return boxed Boolean values, unlike the other boolean methods. createAppeal here
 * takes the route group id directly, whereas RouteGroup.createAppeal supplies that id itself.
 */
public interface SnsService {
	/**
	 * 监听、拉去推送消息
	 */
	public List<PushMessage> poll();

	/**
	 * 更新路圈广播列表的拉取时间
	 */
	public void setLastBroadcastTime(long lastBroadcastTime);

	/**
	 * 广播拉取时间
	 */
	public Long getLastBroadcastTime();

	/**
	 * 群消息拉取时间
	 */
	public Long getLastGroupTime();

	/**
	 * 点对点消息拉取时间
	 */
	public Long getLastPeerTime();

	/**
	 * 更新点对点消息拉取时间
	 */
	public void setLastPeerTime(long lastPeerTime);

	/**
	 * 更新群消息拉取时间
	 */
	public void setLastGroupTime(long lastGroupTime);

	/**
	 * 二维码
	 */
	public String loadQRCode(String qrCodeUrl);

	/**
	 * 处理二维码，执行不同跳转
	 */
	public Object dealWithQRCode(String QRCode);

	/**
	 * 推送消息到承运商咨询对话
	 */
	ConsultTalk pushMsgToCarrierConsultTalk(PushMessage pushMessage);

	/**
	 * 按城市搜索路圈
	 * 
	 * @param region
	 *            :城市
	 * @param keyword
	 *            :搜索的关键字
	 */
	public List<RouteGroup> searchChiefRoutes(int start, String keyword, String region);

	/**
	 * 查询热门搜索关键字
	 */
	List<String> loadHotSearch();

	/**
	 * 推送消息到咨询对话
	 */
	public boolean pushMsgToConsultTalk(PushMessage pushMessage);

	/**
	 * 推送取票消息到咨询对话
	 */
	boolean pushGetTicketMsgToConsultTalk(PushMessage pushMessage);

	/**
	 * 推送订单消息到咨询对话
	 */
	boolean pushOrderMsgToConsultTalk(PushMessage pushMessage);

	/**
	 * 系统消息列表
	 */
	public List<SystemMessage> listSystemMessages();

	/**
	 * 推送订单凭证消息到咨询对话
	 */
	boolean pushOrderTokenToConsultTalk(PushMessage pushMessage);

	/**
	 * 更新注册信息持久化
	 */
	public boolean updateRegisterPersister();

	/**
	 * 是否为该班次的粉丝
	 */
	Boolean isFansWithCoach(Coach coach);

	/**
	 * 创建新的对话
	 */
	public ConsultTalk createNativeTalk(String id);

	/**
	 * 获取未读系统消息数量
	 */
	int ureadSystemMsgCount();

	/**
	 * 获取未读咨询消息数量
	 */
	int ureadConsultTalkCount();

	/**
	 * 将咨询对话标记为已读
	 */
	void markConsultTalkReaded();

	/**
	 * 获取群消息列表
	 */
	List<RouteGroup> loadGroupMsgList(List<String> groupIds);

	/**
	 * 车长数量
	 */
	public int loadConductorCount();

	/**
	 * 发起承运商咨询对话
	 */
	boolean carrierConsultTalk(ConsultParams params);

	/**
	 * 删除引导消息
	 */
	public void removeGuideMsg();

	/**
	 * 按标签和城市加载路圈资源
	 */
	List<GroupResource> chiefRoutes(String tag, List<String> cityShort);

	/**
	 * 加载规则链接
	 */
	String loadRuleLink();

	/**
	 * 用户登入账户，可实现自动登入功能。
	 */
	public String signIn(String loginName, String loginPassword, boolean rememberPassword, boolean autoSignIn,
			final String code);

	/**
	 * 处理分享
	 */
	boolean shareDealing(String publisherId);

	/**
	 * 助手消息列表
	 */
	List<ConsultTalk> loadAssistantMessages();

	/**
	 * 向助手发起咨询
	 */
	ConsultTalk askForAssistant(ConsultParams params);

	/**
	 * 发布评论
	 */
	Boolean releaseComment(String mid, CommentParams params);

	/**
	 * 线路需求反馈
	 */
	boolean routeFeedback(RouteInNeed params);

	/**
	 * 创建评论参数
	 */
	CommentParams createCommentParams(String type);

	/**
	 * 创建申诉
	 */
	AppealMessage createAppeal(String mid, AppealParams params);

	/**
	 * 线路信息反馈
	 */
	boolean routeInfoFeedback(String mid, String content);

	/**
	 * 是否可以购买
	 */
	boolean isCanBuy(String toPayPartnerCode);

	/**
	 * 载入申诉消息
	 */
	AppealMessage loadAppealMsg(String systemMsgId);

	/**
	 * 载入评论消息
	 */
	Comment loadCommentMsg(String systemMsgId);

	/**
	 * 查看聊天记录
	 */
	ChatRecord loadChatRecord(String systemMsgId);

	/**
	 * 目的地天气
	 */
	ConsultTalk getDestWeather(Context localCtx, Coach coach);

	/**
	 * 尝试载入班次对应的路圈
	 */
	RouteGroup tryLoadingRouteGroup(Coach coach);

	/**
	 * 载入路圈
	 */
	RouteGroup loadRouteGroup(String mid);

	/**
	 * 本地车长
	 */
	List<RouteGroup> localChiefRoutes(String localCity, int start);

	/**
	 * Takes the same city argument as localChiefRoutes. That method returns one page from a start
	 * offset, while this one returns a count as an int.
	 */
	int localChiefRoutesCount(String localCity);

	/**
	 * Routes a pushed message into the system message list and reports success as a boolean.
	 * listSystemMessages and ureadSystemMsgCount read that list back.
	 */
	boolean pushMsgToSystemMsg(PushMessage systemMsg);

	/**
	 * 已关注的站点
	 */
	List<StationInRoute> getAttendedStations();

	/**
	 * 已关注的路圈
	 */
	List<RouteGroup> getAttendedGroups();

	/**
	 * 新建推荐路线
	 */
	boolean createRecommRoute(RouteTemplate routeTemplate);

	/**
	 * 可@的用户列表
	 */
	List<User> listUserForAT(User currentUser, String userName);

	/**
	 * 推送消息到聊天记录
	 */
	ChatRecord pushMsgToChatRecord(PushMessage pushMessage);

	/**
	 * 载入和查看聊天内容
	 */
	List<ChatRecord> listChatMessage(String String);

	/**
	 * 新建聊天记录
	 */
	ChatRecord addChatMessage();

	/**
	 * 将所有的消息条置为已读，各群聊或者对话
	 */
	boolean setAllChatMessageReaded(String routeGroupId);

	/**
	 * 载入所有未读的聊天记录
	 */
	List<ChatRecord> unReadChatMessage(final String lastChatId, final String chatMessage);

	/**
	 * 关注路圈
	 */
	RouteGroup attendRouteGroup(String mid);

	/**
	 * 载入授权圈详情
	 */
	RecommendXianQuan loadRecommendXianQuan(final String messageId);

	/**
	 * 载入推荐的授权圈
	 */
	RecommendXianQuan loadRecommendXianQuan();

	/**
	 * 关注授权圈
	 */
	boolean attendXianQuan(String mid);

	/**
	 * 分页加载路圈
	 */
	List<RouteGroup> chiefRoutes(int start);

	/**
	 * 拉取促销信息
	 */
	PromoXianQuan loadRmdXqPromo(final String messageId);

	/**
	 * 加载授权圈粉丝排行
	 */
	List<Fans> loadXqfansFank(final String messageId, final int start);

	/**
	 * 加载授权圈关注用户
	 */
	List<Fans> loadXqfansList(String messageId);
}
