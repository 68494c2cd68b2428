/*
 * Holds a post's text content, byte data and subject; only content has a setter here, so data and
 * subject read as null on a fresh instance.
 */
package com.norsato.chezhang.sns.params;

final public class PostContent {
    private String content;
    public final void setContent(String content) {
        this.content = content;
    }
    public final String getContent() {
        return this.content;
    }
    private byte[] data; //数据
    public final byte[] getData(){
        return data;
    }
    private String subject;
    public final String getSubject(){
        return this.subject;
    }
}
