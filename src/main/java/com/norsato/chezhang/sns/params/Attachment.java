/*
 * Holds an attachment as a text content string plus a raw byte array, each set and read through
 * its own accessor pair.
 */
package com.norsato.chezhang.sns.params;

final public class Attachment {
    private String content; //数据内容
    public final void setContent(String content) {
        this.content = content;
    }
    public final String getContent() {
        return this.content;
    }
    private byte[] data; //数据
    public final void setData(byte[] data) {
        this.data = data;
    }
    public final byte[] getData(){
        return data;
    }
}
