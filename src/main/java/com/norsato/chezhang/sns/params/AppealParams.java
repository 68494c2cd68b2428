/*
 * Mutable holder for an appeal's subject, text content and optional image bytes; setters store the
 * given values, including null, and getters return them as stored.
 */
package com.norsato.chezhang.sns.params;

public class AppealParams {

    private String m_Subject;
    private String m_Content;
    private byte[] m_Image;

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

    public String getSubject() {
        return m_Subject;
    }

    public void setSubject(String subject) {
        m_Subject = subject;
    }
}
