/*
 * Holds one message in a consultation talk as a persistent object backed by SnsDi. It carries
 * content, image text, creation time, a consult key, type, author, read and send state, a guide
 * flag, a carrier, and a command with a subject and object ids. Type, send-state and command ids
 * are separate ranges that each start at 1, so an integer only has meaning together with the field
 * that holds it. setSendState and beReaded stamp the current time and call markPersistent and
 * markUpdate; the other setters only store the value.
 */
package com.norsato.chezhang.sns.message;

import com.norsato.chezhang.company.Carrier;
import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.chezhang.user.User;
import com.norsato.tern.NameItem;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

// 聊天记录
public class ConsultTalk extends AbstractPersistent<SnsDi> {
    /**
     * isType compares m_Type with these ids 1 to 9. Note that TYPE_NATIVE here is 4, not the 1
     * used by ChatRecord.TYPE_NATIVE.
     */
    public static NameItem TYPE_ASK = new NameItem("\u7528\u6237\u63d0\u95ee", 1);
    public static NameItem TYPE_RELPY = new NameItem("\u5ba2\u670d\u56de\u7b54", 2);
    public static NameItem TYPE_CLIENT = new NameItem("\u5ba2\u6237\u7aef\u63d0\u9192", 3);
    public static NameItem TYPE_NATIVE = new NameItem("\u672c\u5730\u521b\u5efa", 4);
    public static NameItem TYPE_COMMENT = new NameItem("\u70b9\u8bc4\u521b\u5efa", 5);
    public static NameItem TYPE_ORDDR_CHANGE = new NameItem("\u8ba2\u5355\u66f4\u65b0", 6);
    public static NameItem TYPE_GET_TICKET = new NameItem("\u8ba2\u5355\u53d6\u7968\u63d0\u9192", 7);
    public static NameItem TYPE_CARRIER = new NameItem("\u5546\u5bb6\u63a8\u9001", 8);
    public static NameItem TYPE_ORDER_TOKEN = new NameItem("\u8ba2\u5355\u53d6\u7968\u4fe1\u606f", 9);

    /**
     * TYPE_ALL holds only ids 1 and 2.
     */
    public static NameItem[] TYPE_ALL = new NameItem[] { TYPE_ASK, TYPE_RELPY };

    /**
     * Send-state ids 1 to 3 are stored in m_SendState. No method in this class compares them, so
     * callers match on the id.
     */
    public static NameItem NATIVE_ASK_SUCCESS = new NameItem("\u53d1\u9001\u6210", 1);

    public static NameItem NAVITE_ASK_FAILE = new NameItem("\u53d1\u9001\u5931\u8d25", 2);

    public static NameItem NAVITE_ASK_SENDING = new NameItem("\u53d1\u9001\u4e2d", 3);

    /**
     * Command ids 1 to 6 are stored in m_Command. They share numbers with the type and send-state
     * ids, so read them only against this field.
     */
    public static NameItem CMD_COMMENT = new NameItem("\u70b9\u8bc4\u63d0\u9192", 1);
    public static NameItem CMD_STATION_WHEATHER = new NameItem("\u7ad9\u70b9\u5929\u6c14", 2);
    public static NameItem CMD_READY_SENDOFF = new NameItem("\u53d1\u8f66\u63d0\u9192", 3);
    public static NameItem CMD_SENDOFF = new NameItem("\u5df2\u53d1\u8f66\u63d0\u9192", 4);
    public static NameItem CMD_ORDER_DETAIL = new NameItem("\u8ba2\u5355\u8be6\u60c5", 5);
    public static NameItem CMD_LOGIN = new NameItem("\u767b\u5f55", 6);

    private String m_Content;// 聊天记录描述
    private Date m_CreateTime;// 创建时间
    private String m_Image;// 图片描述

    private Date m_Timestamp;// 聊天记录最后一次修改时间
    private String m_Consult;
    private int m_Type;// 消息类型，取值见 TYPE_* 常量
    private User m_Author; // 标识聊天记录所属人员
    private int m_Readed;// 0 代表未读 ，1 代表已读

    private int m_SendState; // 发送状态
    /**
     * isGuideMsg treats only 1 as a guide message; the default 0 means it is not one.
     */
    private int m_IsGuidemsg;// 引导用户消息 1
    private Carrier m_Carrier; // 标注聊天记录所属商家

    // 对应聊天记录 comman 提醒 讓APP跳转到指定页面
    private int m_Command;

    public User getAuthor() {
        return m_Author;
    }

    public void setIsGuidemsg(int isGuidemsg) {
        this.m_IsGuidemsg = isGuidemsg;
    }

    public int getIsGuideMsg() {
        return this.m_IsGuidemsg;
    }

    public boolean isGuideMsg() {
        return 1 == this.m_IsGuidemsg;
    }

    public void setAuthor(User mAuthor) {
        this.m_Author = mAuthor;
    }

    public int getCommand() {
        return m_Command;
    }

    public void setCommand(int command) {
        this.m_Command = command;
    }

    public String getCommandSubject() {
        return m_CommandSubject;
    }

    public void setCommandSubject(String commandSubject) {
        this.m_CommandSubject = commandSubject;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this object.
     */
    public String[] getCommandObjectId() {
        return m_CommendObjectId;
    }

    public void setCommandObjectId(String[] commendObjectId) {
        this.m_CommendObjectId = commendObjectId;
    }

    /**
     * Both fields start as null, so their getters return null until set.
     */
    private String m_CommandSubject;
    private String[] m_CommendObjectId;

    public int getType() {
        return m_Type;
    }

    /**
     * Unlike setSendState, changing the type does not stamp the record.
     */
    public void setType(int type) {
        this.m_Type = type;
    }

    public ConsultTalk(SnsDi persistenceDi, String persistenceId) {
        super(persistenceDi, persistenceId);
    }

    // 聊天提醒问题的描述
    public String getContent() {
        return m_Content;
    }

    public void setContent(String mContent) {
        this.m_Content = mContent;
    }

    // 图片资源
    public String getImage() {
        return m_Image;
    }

    public void setImage(String mImage) {
        this.m_Image = mImage;
    }

    // 聊天提醒创建时间
    public Date getCreateTime() {
        return this.m_CreateTime;
    }

    public void setCreateTime(Date createTime) {
        this.m_CreateTime = createTime;
    }

    public int getSendState() {
        return m_SendState;
    }

    public void setSendState(int sendState) {
        // Every send-state change stamps the record through markTimestamp.
        this.m_SendState = sendState;
        this.markTimestamp();
    }

    public void setReaded(int readed) {
        this.m_Readed = readed;
    }

    public int getReaded() {
        return m_Readed;
    }

    public void setConsult(String consult) {
        this.m_Consult = consult;
    }

    public String getConsult() {
        return m_Consult;
    }

    public Carrier getCarrier() {
        return m_Carrier;
    }

    public void setCarrier(Carrier mCarrier) {
        this.m_Carrier = mCarrier;
    }

    public void beReaded() {
        // Unlike setReaded(1), this also stamps the record.
        this.m_Readed = 1;

        this.markTimestamp();
    }

    public void markTimestamp() {
        m_Timestamp = new Date();

        markPersistent();
        markUpdate();
    }

    /**
     * Null-safe id comparison. A talk with type 8 matches TYPE_CARRIER and no other TYPE_ item.
     */
    public boolean isType(NameItem item) {
        return null != item && m_Type == item.id;
    }
}
