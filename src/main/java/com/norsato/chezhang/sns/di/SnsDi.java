/*
 * Declares the data-access operations for route groups that sit behind RouteGroup. Each RouteGroup
 * forwarding method passes its remote id as the first argument, whether that argument is named mid
 * or routeid. The interface also covers operations that RouteGroup does not call, keyed by other
 * ids: replies to appeals, adopting and praising a reply, and image upload and resource download
 * from byte arrays or paths. List methods that take a start value page from that offset.
 */
package com.norsato.chezhang.sns.di;

import com.norsato.chezhang.sns.AppealMessage;
import com.norsato.chezhang.sns.Comment;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.sns.XianQuanRule;
import com.norsato.chezhang.sns.message.AppealReply;
import com.norsato.chezhang.sns.message.ChatRecord;
import com.norsato.chezhang.sns.params.AppealParams;
import com.norsato.chezhang.sns.params.ChatParams;
import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.traffic.Route;
import com.norsato.chezhang.user.User;
import com.norsato.tern.ext.BusinessDi;

import java.util.List;

public interface SnsDi extends BusinessDi {

	/**
	 * Returns a RouteGroup for the given pid; RouteGroup itself never calls it.
	 */
	RouteGroup getRoute(String pid);

	User loadAuther(String inviterId);

	/**
	 * 载入路喵的评论列表
	 */
	List<Comment> loadComments(String mid, int start);

	/**
	 * 路圈评论
	 */
	Boolean releaseComment(String mid, CommentParams comment);

	/**
	 * 开始pk
	 */
	boolean chiefPk(String routeid);

	/**
	 * 粉丝贡献列表
	 */
	List<User> rankingList(String routeid);

	/**
	 * 群聊文字
	 */
	boolean groupChatInText(String routeid, ChatParams msg);

	/**
	 * 群聊图片
	 */

	String groupChatInImage(String routeid, ChatParams msg);

	/**
	 * 申诉
	 */
	AppealMessage createAppeal(String routeid, AppealParams params);

	/**
	 * 申诉列表
	 */
	List<AppealMessage> getAppealList(String routeid, int start);

	/**
	 * 聊天记录
	 */
	List<ChatRecord> getChatMessage(String routeid);

	/**
	 * 回复申诉
	 */
	AppealReply replyAppel(String appealId, String content);

	/**
	 * 采纳回复
	 */
	boolean adoptReply(String replyId);

	/**
	 * 获取申述的回复列表
	 */
	List<AppealReply> getAppealReply(String appealId, int start);

	/**
	 * 点赞
	 */
	boolean supportToPraise(String replayId, String sid);

	/**
	 * 关注路圈
	 */
	boolean routeAttention(String mid);

	/**
	 * 取消关注路圈
	 */
	boolean routeUnAttention(String mid);

	/**
	 * 上传图片
	 */
	boolean uploadAppealImage(byte[] bs, String savePath);

	/**
	 * 回复申诉上传图片
	 */
	boolean uploadReplyImage(byte[] bs, String savePath);

	/**
	 * 下载资源
	 */
	boolean downLoadResouece(String path, final String saveFile);

	/**
	 * Called by RouteGroup.listRoutes with the group's remote id.
	 */
	List<Route> loadRoutes(String mid);

	/**
	 * 载入规则
	 */
	List<XianQuanRule> loadXuanQianRule(String mid);

	/**
	 * RouteGroup.loadFansContribute passes its remote id as mid and the fan's user id as fansId.
	 */
	int loadFansContribute(String mid, String fansId);

	/**
	 * Backs RouteGroup.hasShare, which uses the same argument order: the group id first, then the
	 * fan id.
	 */
	boolean hasShared(String mid, String fansId);

}
