/*
 * Holds one system message as a persistent object backed by SnsDi, with subject, title, send time,
 * sender, type, reference, type stamp, expiry, and read and opened flags. The title is stored as
 * given and is turned into plain text only when read. beReadded and beOpened set their flag to 1,
 * then stamp the current time and call markPersistent and markUpdate. The plain setters only store
 * values.
 */
package com.norsato.chezhang.sns.message;

import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.util.Misc;
import com.norsato.util.HtmlFormater;

import java.util.Date;

public class SystemMessage extends AbstractPersistent<SnsDi> {
    private String m_Subject;// 消息主题
    private String m_Title;
    private Date m_SendTime; // 发送时间
    private int m_Readed;// 0 代表未读 ，1 代表已读
    private String m_From; // 标识消息从谁过来
    private int m_Type;// 标识消息类型
    private String m_Reference;// 消息附带的资源标识
    private Date m_Timestamp;
    private long m_TypeStamp;
    private int m_Expiry;

    private int m_Opened;// 消息已被打开过 0 代表未打开，1 代表已经打开过。

    public SystemMessage(SnsDi persistenceDi, String persistenceId) {
        super(persistenceDi, persistenceId);
    }

    // 消息主题
    public String getSubject() {
        return m_Subject;
    }

    public void setSubject(String mSubject) {
        this.m_Subject = mSubject;
    }

    // 消息标题，去除 html 标记
    public String getTitle() {
        // The stored title keeps its markup, and each call converts it again, so the conversion
        // cost is paid on every read.
        return HtmlFormater.htmlTotext(Misc.toString(m_Title));
    }

    public void setTitle(String mContent) {
        this.m_Title = mContent;
    }

    // 消息发送时间
    public Date getSendTime() {
        return m_SendTime;
    }

    public void setSendTime(Date sendTime) {
        this.m_SendTime = sendTime;
    }

    // 消息是否查看过
    public int getReaded() {
        return m_Readed;
    }

    // 消息是否查看过
    public void setReaded(int mReaded) {
        this.m_Readed = mReaded;
    }

    // 代表消息来源
    public String getFrom() {
        return m_From;
    }

    public void setFrom(String from) {
        this.m_From = from;
    }

    // 标注消息类型
    public int getType() {
        return m_Type;
    }

    public void setType(int type) {
        this.m_Type = type;
    }

    // 标注关联资源
    public String getReference() {
        return m_Reference;
    }

    public void setReference(String reference) {
        this.m_Reference = reference;
    }

    public long getTypeStamp() {
        return m_TypeStamp;
    }

    public void setTypeStamp(long msgTs) {
        this.m_TypeStamp = msgTs;
    }

    public int getExpiry() {
        return this.m_Expiry;
    }

    public void setExpiry(int expiry) {
        this.m_Expiry = expiry;
    }

    public boolean isType(int type) {
        return type == this.m_Type;
    }

    public void markTimestamp() {
        this.m_Timestamp = new Date();

        this.markPersistent();
        this.markUpdate();
    }

    public boolean hasRead() {
        return 1 == this.m_Readed;
    }

    public void beReadded() {
        // Unlike setReaded(1), this also stamps the record; hasRead then returns true.
        this.m_Readed = 1;

        this.markTimestamp();
    }

    // 是否是http链接
    public boolean isHttpLink() {
        return !Misc.isEmpty(this.m_Reference)
                && this.m_Reference.indexOf("http://") == 0;
    }

    // 已被打开过;
    public void setOpened(int opened) {
        this.m_Opened = opened;
    }

    public int getOpened() {
        return m_Opened;
    }

    public boolean isOpened() {
        // Only 1 counts as opened. The default 0, and any other value stored through setOpened,
        // counts as not opened.
        return 1 == m_Opened;
    }

    public void beOpened() {
        // Unlike setOpened(1), this also stamps the record.
        this.m_Opened = 1;

        this.markTimestamp();
    }
}
