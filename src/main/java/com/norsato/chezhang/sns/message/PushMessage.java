/*
 * Holds one pushed message as a persistent object backed by SnsDi and classifies it in two
 * separate ways. isMessageType(int) parses m_Reference into a UniteId and maps its type string
 * onto the MSG_TYPE_ ids. isMessageType(NameItem) and getTypeItem instead compare m_Subject with
 * the names of the TYPE_ items. The masks and the TYPE_PEER, TYPE_BROADCAST and TYPE_GROUP
 * characters repeat values declared in BaseMessage, which this class does not implement. All
 * setters only store values; nothing here stamps or flags the object.
 */
package com.norsato.chezhang.sns.message;

import com.norsato.chezhang.sns.di.SnsDi;
import com.norsato.tern.NameItem;
import com.norsato.tern.UniteId;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

// 消息对象
public class PushMessage extends AbstractPersistent<SnsDi> {

    /**
     * These have the same values as the BaseMessage masks: the low 48 bits and the top 16 bits of
     * a 64-bit stamp.
     */
    public static long TIMESTAMP_MASK = 0xFFFFFFFFFFFFL;
    public static long SERVER_MASK = 0xFFFF000000000000L;

    // 点对点消息
    public static int TYPE_PEER = 'P';
    // 广播消息
    public static int TYPE_BROADCAST = 'B';

    public static int TYPE_GROUP = 'G';

    /**
     * MARK_TYPE keeps the low 8 bits, where a type character such as 'P' (0x50) fits.
     * MARK_DISCARDED is bit 12, outside that range.
     */
    public static int MARK_TYPE = 0x00FF;

    public static int MARK_DISCARDED = 0x1000;

    // 1.群聊消息 、2.乘车助手消息/ 3.求助回复 / 4.系统消息 / 5.点赞消息 /6.反馈消息
    public static NameItem MSG_TYPE_CHAT = new NameItem("\u7fa4\u804a\u6d88\u606f", 1);
    public static NameItem MSG_TYPE_HELPER = new NameItem("\u4e58\u8f66\u52a9\u624b\u6d88\u606f", 2);
    public static NameItem MSG_TYPE_APPEAL_REPLY = new NameItem("\u6c42\u52a9\u56de\u590d", 3);
    public static NameItem MSG_TYPE_SYS = new NameItem("\u7cfb\u7edf\u6d88\u606f", 4);
    public static NameItem MSG_TYPE_PRAISE = new NameItem("\u70b9\u8d5e\u6d88\u606f", 5);
    public static NameItem MSG_TYPE_FEEDBACK = new NameItem("\u53cd\u9988\u6d88\u606f", 6);

    // 收到推送过来的消息类型
    public static NameItem TYPE_CHAT_MESSAGE = new NameItem("chat", 1);
    /**
     * getTypeItem and isMessageType(NameItem) compare the names of these items with m_Subject. A
     * subject that equals none of the names maps to the unknown item.
     */
    public static NameItem TYPE_APPEAL_RELPY = new NameItem("appealrelpy", 2);
    public static NameItem TYPE_RELPY_ACCEPT = new NameItem("relpyaccept", 3);
    public static NameItem TYPE_COMMENT_PRAISE = new NameItem("commentpraise",
            4);
    public static NameItem TYPE_RECOMMENT_ROUTE_SUCCESS = new NameItem(
            "recommentroutesuccess", 5);
    public static NameItem TYPE_BECOME_CONDUCTOR = new NameItem(
            "becomeconductor", 6);
    public static NameItem TYPE_FEEDBACK_RELPY = new NameItem("feedbackrelpy", 7);

    public static NameItem TYPE_GROUP_MESSAGE = new NameItem("groupmessage", 8);

    public static NameItem TYPE_CONSULT_RELP = new NameItem("consultrelpy", 9);

    public static NameItem TYPE_ORDER_CHANGE = new NameItem("orderstatus", 10);
    public static NameItem TYPE_REWARD = new NameItem("reward", 11);

    public static NameItem TYPE_GET_TICKET = new NameItem("get_ticket", 12);

    // 商家回复
    public static NameItem TYPE_CARRIER_REPLY = new NameItem("carrierrelpy", 13);

    // 订单取票信息
    public static NameItem TYPE_ORDER_TOKEN = new NameItem("ordertoken", 14);

    /**
     * Holds all 14 NameItem TYPE_ constants; getTypeItem scans them in this order and returns the
     * first name match.
     */
    public final static NameItem[] TYPE_ALL = new NameItem[] { TYPE_CHAT_MESSAGE,
            TYPE_APPEAL_RELPY, TYPE_RELPY_ACCEPT, TYPE_COMMENT_PRAISE,
            TYPE_RECOMMENT_ROUTE_SUCCESS, TYPE_BECOME_CONDUCTOR,
            TYPE_FEEDBACK_RELPY, TYPE_GROUP_MESSAGE, TYPE_CONSULT_RELP,
            TYPE_ORDER_CHANGE, TYPE_GET_TICKET, TYPE_REWARD,
            TYPE_CARRIER_REPLY , TYPE_ORDER_TOKEN };

    private String m_Subject;// 消息标题
    private String m_Content;// 消息内容描述
    private Date m_SendTime; // 发送时间
    private int m_Readed;// 0 代表未读 ，1 代表已读
    private String m_From; // 标识消息从谁过来
    private int m_Type;// 标识消息类型
    private String m_Reference;// 消息附带的资源标识
    private long m_TypeStamp;
    private int m_Expiry;

    public PushMessage(SnsDi persistenceDi, String persistenceId) {
        super(persistenceDi, persistenceId);
    }

    // 消息标题
    public String getSubject() {
        return m_Subject;
    }

    public void setSubject(String mSubject) {
        this.m_Subject = mSubject;
    }

    // 消息内容
    public String getContent() {
        return m_Content;
    }

    public void setContent(String content) {
        this.m_Content = content;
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

    // 按关联资源的类型判断消息分类
    public boolean isMessageType(int messageType) {
        // When valueOf yields null, the message counts as system (id 4). For a reference whose
        // UniteId type is "ChatRecord", isMessageType(1) is true and any other id gives false. A
        // "GroupMessage" reference also maps to id 4. A type not listed below returns false for
        // every id.
        UniteId uniteId = UniteId.valueOf(m_Reference);
        if (uniteId == null) {
            return MSG_TYPE_SYS.id == messageType;
        } else if ("GroupMessage".equals(uniteId.getType())) {
            return MSG_TYPE_SYS.id == messageType;

        } else if ("AppealReplay".equals(uniteId.getType())) {
            return MSG_TYPE_APPEAL_REPLY.id == messageType;
        } else if ("ChatRecord".equals(uniteId.getType())) {
            return MSG_TYPE_CHAT.id == messageType;
        } else if ("CommentPraise".equals(uniteId.getType())) {
            return messageType == MSG_TYPE_PRAISE.id;
        } else if ("AppMeanFeedBack".equals(uniteId.getType())) {
            return messageType == MSG_TYPE_FEEDBACK.id;

        } else if ("ConsultTalk".equals(uniteId.getType())) {
            return messageType == MSG_TYPE_HELPER.id;
        }
        return false;
    }

    public boolean isMessageType(NameItem ni) {
        // Matches the item's name with m_Subject and ignores its id. For example, a subject of
        // "reward" matches TYPE_REWARD.
        return null != ni && ni.name.equals(m_Subject);
    }

    public NameItem getTypeItem() {
        for (final NameItem item : TYPE_ALL) {
            if (item.name.equals(m_Subject)) {
                return item;
            }
        }
        // A subject that matches no item yields a new item with id -1. The method never returns
        // null, so callers can read .id without a null check.
        return new NameItem("\u672a\u77e5", -1);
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

    /**
     * Compares the raw m_Type and is independent of both isMessageType overloads.
     */
    public boolean isType(int type) {
        return type == this.m_Type;
    }
}
