/*
 * Mutable holder for a chat message's text, optional image bytes and a list of strings kept as the
 * AT list; each setter stores its argument as it is.
 */
package com.norsato.chezhang.sns.params;

import java.util.List;

public class ChatParams {
    private String m_Content;
    private byte[] m_Image;
    private List<String> m_ATList;

    public void setContent(String content) {
        m_Content = content;
    }

    public String getContent() {
        return m_Content;
    }

    public void setImage(byte[] image) {
        m_Image = image;
    }

    public byte[] getImage() {
        return m_Image;
    }

    public List<String> getATList() {
        return m_ATList;
    }

    public void setATList(List<String> atlist) {
        m_ATList = atlist;
    }
}
