/*
 * Holds one chat entry as a persistent object backed by SnsDi, with author, content, optional
 * image text and bitmap, source, route group, read flag and send state. Changing the type or the
 * send state, or calling beReaded, stamps the current time and calls markPersistent and
 * markUpdate. The other setters only store the value. loadAuther falls back to the data interface
 * when no author object is set.
 */
package com.norsato.chezhang.sns.message;

import android.graphics.Bitmap;

import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.chezhang.user.User;
import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

//聊天记录
public class ChatRecord extends AbstractPersistent<SnsDi> {
    // 标注聊天信息输入来源.本地创建／系统推送
    public static NameItem TYPE_NATIVE = new NameItem("\u672c\u5730\u521b\u5efa", 1);

    /**
     * isType compares m_Type with TYPE_NATIVE (1) and TYPE_PUSH (2).
     */
    public static NameItem TYPE_PUSH = new NameItem("\u7cfb\u7edf\u63a8\u9001", 2);

    private User m_Author; // 创建人
    private String m_Image;// 图片描述
    private Bitmap m_ImageResource;// 图片资源

    // 如果是本地机创建(sendState:1-发送成功 2-发送失败 3-发送中 4-准备发送)
    public static NameItem NATIVE_CHAT_SUCCESS = new NameItem("\u53d1\u9001\u6210\u529f", 1);

    public static NameItem NAVITE_CHAT_FAILE = new NameItem("\u53d1\u9001\u5931\u8d25", 2);

    public static NameItem NAVITE_CHAT_SENDING = new NameItem("\u53d1\u9001\u4e2d", 3);

    public static NameItem NAVITE_CHAT_PREPARE = new NameItem("\u51c6\u5907\u53d1\u9001", 4);

    private String m_Content;// 聊天信息描述
    private Date m_CreateTime;// 聊天记录创建时间
    private Date m_Timestamp;// 聊天记录最后一次修改时间
    private String m_From; // 标识聊天信息从谁那里过来

    private String m_RouteGroup;
    private int m_Type; // 消息类型1 .本地创建/ 2. 系统推送

    private int m_Readed;// 0-未读/1已读
    // 发送状态
    private int m_SendState;

    public int getReaded() {
        return m_Readed;
    }

    public void setReaded(int readed) {
        this.m_Readed = readed;
    }

    public void setImage(String img) {
        m_Image = img;
    }

    public String getImage() {
        return m_Image;
    }

    public ChatRecord(SnsDi persistenceDi, String persistenceId) {
        super(persistenceDi, persistenceId);
    }

    public User getAuthor() {
        return this.m_Author;
    }

    public void setAuthor(User author) {
        this.m_Author = author;
    }

    // 聊天消息内容描述
    public String getContent() {
        return m_Content;
    }

    public void setContent(String mContent) {
        this.m_Content = mContent;
    }

    // 聊天消息创建时间
    public void setCreateTime(Date createTime) {
        this.m_CreateTime = createTime;
    }

    public Date getCreateTime() {
        return this.m_CreateTime;
    }

    // 消息从那里来
    public String getFrom() {
        return this.m_From;
    }

    public void setFrom(String form) {
        m_From = form;
    }

    // 标注时间戳
    public void markTimestamp() {
        m_Timestamp = new Date();

        markPersistent();
        markUpdate();
    }

    public void setRouteGroup(String routeGroup) {
        m_RouteGroup = routeGroup;
    }

    public String getRouteGroup() {
        return m_RouteGroup;
    }

    /**
     * Only exactly 1 counts as read. setReaded accepts any int, so a stored 2 reports unread here.
     */
    public boolean hasReaded() {
        return 1 == m_Readed;
    }

    // 未设置创建人时按来源加载
    public User loadAuther() {
        // Returns the stored author if there is one; otherwise SnsDi looks one up by m_From. The
        // result is not kept in m_Author, so each call made without an author goes back to the
        // data interface.
        return null != m_Author ? m_Author : getPersistenceDi().loadAuther(
                m_From);
    }

    public Bitmap getImageResource() {
        return m_ImageResource;
    }

    public void setImageResource(Bitmap mBitmap) {
        this.m_ImageResource = mBitmap;
    }

    /**
     * Unlike setReaded, this setter also stamps the record, so every send-state change passes
     * through markPersistent and markUpdate.
     */
    public void setSendState(int sendState) {
        this.m_SendState = sendState;

        this.markTimestamp();
    }

    public int getSendState() {
        return m_SendState;
    }

    public void setType(int type) {
        this.m_Type = type;

        markTimestamp();
    }

    public int getType() {
        return m_Type;
    }

    /**
     * Null-safe comparison of the item's id with m_Type.
     */
    public boolean isType(NameItem ty) {
        return null != ty && ty.id == this.m_Type;
    }

    public boolean isState(NameItem state) {
        return null != state && state.id == m_SendState;
    }

    public void beReaded() {
        // Unlike setReaded(1), this also stamps the record.
        m_Readed = 1;
        markTimestamp();
    }

}
