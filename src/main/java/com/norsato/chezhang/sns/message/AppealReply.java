/*
 * Holds one reply to an appeal as a persistent object backed by SnsDi, with content, images,
 * author, reply time and an integer state. toAccept and uploadReplayImage pass the ordinal of this
 * reply's persistence id to the data interface and return its boolean result. markTimestamp
 * records the current time and then calls markPersistent and markUpdate.
 */
package com.norsato.chezhang.sns.message;

import com.norsato.chezhang.sns.ImageInfo;
import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.chezhang.user.User;
import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;
import java.util.List;

// 求助回复
public class AppealReply extends AbstractPersistent<SnsDi> {

    /**
     * isState compares m_State with the ids 1 to 4 of these items; the names play no part in the
     * match.
     */
    public static NameItem STATUS_NORMAL = new NameItem("\u6b63\u5e38", 1);// 未删除 未屏蔽
    public static NameItem STATUS_SHIELD = new NameItem("\u5df2\u5c4f\u853d", 2);// 已屏蔽
    public static NameItem STATUS_NO_VALID = new NameItem("\u672a\u751f\u6548", 3);// 未生效

    public static NameItem STATUS_ACCEPT = new NameItem("\u5df2\u91c7\u7eb3", 4);// 已采纳
    /**
     * STATUS_ALL holds ids 1, 2 and 4 in that order.
     */
    public static NameItem[] STATUS_ALL = new NameItem[] { STATUS_NORMAL,
            STATUS_SHIELD, STATUS_ACCEPT };

    private String m_AppealId; // 原始信息Id

    private String m_Content;// 回复信息
    private List<ImageInfo> m_Images;// 回复附图
    private User m_Author; // 回复人员

    private Date m_ReplyTime;// 回复时间
    private Date m_Timestamp;// 状态更新时间；
    private int m_State;// 状态

    public String getAppealId() {
        return m_AppealId;
    }

    public void setAppealId(String mAppealId) {
        this.m_AppealId = mAppealId;
    }

    public User getAuthor() {
        return m_Author;
    }

    public void setAuthor(User mAuthor) {
        this.m_Author = mAuthor;
    }

    // 回复时间
    public Date getReplyTime() {
        return m_ReplyTime;
    }

    public void setReplyTime(Date reply_time) {
        this.m_ReplyTime = reply_time;
    }

    public int getState() {
        return m_State;
    }

    public void setState(int state) {
        m_State = state;
    }

    public AppealReply(SnsDi persistenceDi, String persistenceId) {
        super(persistenceDi, persistenceId);
    }

    /**
     * Only the ordinal part of the persistence id is sent to adoptReply. This method leaves
     * m_State untouched, so isState(STATUS_ACCEPT) returns the same value before and after the
     * call.
     */
    public boolean toAccept() {
        return getPersistenceDi().adoptReply(getPersistenceId().getOrdinal());
    }

    /**
     * A null item yields false, not an exception. With m_State 4, isState(STATUS_ACCEPT) is true
     * and isState(STATUS_NORMAL) is false.
     */
    public boolean isState(NameItem state) {
        return null != state && m_State == state.id;
    }

    public String getContent() {
        return m_Content;
    }

    public void setContent(String mContent) {
        this.m_Content = mContent;
    }

    public List<ImageInfo> getImages() {
        return m_Images;
    }

    public void setImages(List<ImageInfo> images) {
        m_Images = images;
    }

    /**
     * Sends the raw bytes with this reply's ordinal; m_Images is not changed by this call.
     */
    public boolean uploadReplayImage(byte[] image) {
        return getPersistenceDi().uploadReplyImage(image,
                getPersistenceId().getOrdinal());
    }

    /**
     * Stamps the time first, then calls markPersistent and markUpdate in that order. No setter in
     * this class calls it, so callers that change fields must call it themselves.
     */
    public void markTimestamp() {
        m_Timestamp = new Date();

        markPersistent();
        markUpdate();
    }
}
