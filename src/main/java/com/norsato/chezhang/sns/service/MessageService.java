/*
 * Declares message operations for a user: image uploads, new-message and pending-reply checks,
 * appeals and their replies, message counts by state, and paged lists. It extends Persister, so
 * implementations also take on that interface's members.
 */
package com.norsato.chezhang.sns.service;

import com.norsato.chezhang.sns.AppealMessage;
import com.norsato.chezhang.sns.message.AppealReply;
import com.norsato.chezhang.sns.params.Attachment;
import com.norsato.chezhang.sns.params.PostContent;
import com.norsato.tern.ext.Persister;

import java.util.List;

public interface MessageService extends Persister {

	/**
	 * 上传图片。
	 */
	boolean uploadImage(byte[] fileData, String fileName);

	/**
	 * 是否有新消息。
	 */
	boolean hasNewMessages(String userId);

	boolean saveImage(byte[] image, String fileName);

	String createMessageId(String userId, Attachment attachment);

	boolean hasAppealed(String userId);

	AppealMessage submitAppeal(String userId, PostContent appealContent);

	List listAppeals(String userId);

	/**
	 * Takes the same user and attachment inputs as createMessageId but returns a success flag
	 * instead of an id.
	 */
	boolean saveMessage(String userId, Attachment message);

	boolean acceptReply(String userId, String replyId);

	boolean hasPendingReply(String userId);

	/**
	 * 查询指定状态消息数量。
	 */
	int countMessages(String userId, String state);

	/**
	 * 查询聊天消息列表。
	 * 
	 * @return 聊天消息列表。
	 */
	List listChatRecords(String tag, int startRow);

	/**
	 * Pages by tag and start row, the same inputs as listChatRecords.
	 */
	List listSystemMessages(String tag, int startRow);

	AppealReply findAppealReply(String appealId, String userId);

	/**
	 * Pages by user instead of by tag, unlike the two list methods above.
	 */
	List listConsultTalks(String userId, int startRow);

}
