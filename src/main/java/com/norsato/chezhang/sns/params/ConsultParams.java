/*
 * Holds a consultation's text, optional image bytes and carrier id.
 */
package com.norsato.chezhang.sns.params;

import com.norsato.tern.util.Misc;

public class ConsultParams {
    private String m_Content;
    private byte[] m_Image;
    private String m_Carrier;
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

    public String getCarrier() {
        return m_Carrier;
    }
    
    public void setCarrier(String carrier) {
        m_Carrier = carrier;
    }
    
    /**
     * True only when a carrier is set, Misc.isEmpty does not report it empty, and it differs from
     * the one fixed id in the check; an unset carrier gives false.
     */
    public boolean isForCarrier() {
        return !Misc.isEmpty(m_Carrier) && !"norsato0001".equals(m_Carrier);
    }
}
