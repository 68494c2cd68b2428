/*
 * Declares the read-only shape of a message, plus constants for its type characters and bit masks.
 */
package com.norsato.chezhang.sns.message;

import java.util.Date;

public interface BaseMessage {
    /**
     * The mask keeps the low 48 bits; SERVER_MASK covers the top 16 bits, so the two never
     * overlap.
     */
    public static final long TIMESTAMP_MASK = 0xFFFFFFFFFFFFL;
    public static final long SERVER_MASK = 0xFFFF000000000000L;

    // 点对点消息
    public static final int TYPE_PEER = 'P';
    // 广播消息
    public static final int TYPE_BROADCAST = 'B';
    // 群组消息
    public static final int TYPE_GROUP = 'G';

    public static final int MARK_TYPE = 0x00FF;

    public static final int MARK_DISCARDED = 0x1000;

    String getId();

    String getFrom();

    String getReference();

    int getType();

    int getMessageType();

    String getSubject();

    String getContent();

    Date getSendTime();

    long getTimestamp();

    int getExpiry();

}
