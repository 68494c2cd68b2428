/*
 * Persistent appeal message handled through SnsDi. Accessors carry the subject, content, images,
 * author, release time, reply count and related ids. The state is an int that isState matches
 * against the STATUS_* items. Replying, image upload and reply paging are passed to the Di, keyed
 * by the ordinal of the persistence id. markTimestamp sets the private timestamp, which has no
 * getter, before flagging the record.
 */
package com.norsato.chezhang.sns;

import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.chezhang.sns.message.AppealReply;
import com.norsato.chezhang.user.User;
import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;
import java.util.List;

/**
 * 路途呼吁
 * 
 */
public class AppealMessage extends AbstractPersistent<SnsDi> {

	/**
	 * Status ids 1, 2 and 3 are the values m_State is compared with; STATUS_ALL lists them in that
	 * order.
	 */
	public static NameItem STATUS_NORMAL = new NameItem("正常", 1);
	public static NameItem STATUS_SHIELD = new NameItem("已屏蔽", 2);
	public static NameItem STATUS_NO_VALID = new NameItem("未生效", 3);

	public static NameItem[] STATUS_ALL = new NameItem[] { STATUS_NORMAL, STATUS_SHIELD, STATUS_NO_VALID };

	private int m_State;
	private String m_Subject;
	private String m_Content;
	private List<ImageInfo> m_Images;
	private User m_Author;
	private Date m_ReleaseTime;
	private int m_ReplyTotal;
	private String m_Xianquan;
	private String m_AcceptId;
	
	private Date m_Timestamp;

	public AppealMessage(SnsDi persistenceDi, String remoteId) {
		super(persistenceDi, remoteId);
	}

	public void setSubject(String subject) {
		m_Subject = subject;
	}

	public String getSubject() {
		return m_Subject;
	}

	public void setContent(String content) {
		m_Content = content;
	}

	public String getContent() {
		return m_Content;
	}

	public void setReleaseTime(Date releaseTime) {
		m_ReleaseTime = releaseTime;
	}

	public Date getReleaseTime() {
		return m_ReleaseTime;
	}

	public void setAuthor(User author) {
		m_Author = author;
	}

	public User getAuthor() {
		return m_Author;
	}

	public void setReplyTotal(int replyTotal) {
		m_ReplyTotal = replyTotal;
	}

	public int getReplyTotal() {
		return m_ReplyTotal;
	}

	public void setState(int state) {
		m_State = state;
	}

	public int getState() {
		return m_State;
	}

	public void setAcceptId(String acceptId) {
		m_AcceptId = acceptId;
	}

	public String getAcceptId() {
		return m_AcceptId;
	}

	public boolean isState(NameItem ni) {
		// A null item gives false. Otherwise the ids are compared, so state 2 matches
		// STATUS_SHIELD.
		return (ni != null) && (m_State == ni.id);
	}

	public void markTimestamp() {
		m_Timestamp = new Date();
		markPersistent();
		markUpdate();
	}

	public List<ImageInfo> getImageList() {
		return m_Images;
	}

	public void setImageList(List<ImageInfo> imageInfos) {
		// Stores the given list reference as it is, so later changes the caller makes show through
		// getImageList.
		m_Images = (imageInfos);
	}

	public void setXianQuan(String xianQuan) {
		this.m_Xianquan = xianQuan;
	}

	public String getXuanQuan() {
		return m_Xianquan;
	}

	/**
	 * 回复呼吁
	 * 
	 * @param strContent
	 *            回复内容
	 */
	public AppealReply replyAppeal(String strContent) {
		// The appeal calls here identify the message by the ordinal of its persistence id, whereas
		// Comment.toSupport sends the remote id.
		return getPersistenceDi().replyAppel(this.getPersistenceId().getOrdinal(), strContent);
	}

	/**
	 * 上传图片
	 * 
	 * @param imgByte
	 *            图片的字节流
	 */
	public boolean uploadAppealImage(byte[] imgByte) {
		return getPersistenceDi().uploadAppealImage(imgByte, this.getPersistenceId().getOrdinal());
	}

	/**
	 * 获取呼吁回复列表
	 * 
	 * @param iPageNum
	 *            显示的分页号
	 */
	public List<AppealReply> getAppealReply(int iPageNum) {
		return getPersistenceDi().getAppealReply(this.getPersistenceId().getOrdinal(), iPageNum);
	}
}
