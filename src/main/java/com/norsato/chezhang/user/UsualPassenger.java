/*
 * Holds one frequent passenger's name, ID card number, mobile and owner as a persistent entity
 * managed through UserDi. Setters only assign. markTimestamp records the current time and flags
 * the object through markPersistent and markUpdate, and User.createPassenger calls it before flush
 * so edits get written.
 */
package com.norsato.chezhang.user;

import com.norsato.chezhang.user.di.UserDi;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class UsualPassenger extends AbstractPersistent<UserDi> {

    /**
     * Unlike User, this passes the id string to the superclass unchanged, and the timestamp stays
     * null until markTimestamp or setTimestamp is called.
     */
    public UsualPassenger(final UserDi di, final String id) {
        super(di, id);
    }

    private String m_Name;

    public void setName(String name) {
        m_Name = name;
    }

    public String getName() {
        return m_Name;
    }

    private String m_IdCard;

    public void setIdCard(String idCard) {
        m_IdCard = idCard;
    }

    public String getIdCard() {
        return m_IdCard;
    }

    private String m_Mobile;

    public void setMobile(String mobile) {
        m_Mobile = mobile;
    }

    public String getMobile() {
        return m_Mobile;
    }

    private String m_Owner;

    public void setOwner(String owner) {
        m_Owner = owner;
    }

    public String getOwner() {
        return m_Owner;
    }

    // 时间
    private Date m_Timestamp;

    public void markTimestamp() {
        m_Timestamp = new Date();
        markPersistent();
        markUpdate();
    }

    public Date getTimestamp() {
        return m_Timestamp;
    }

    public void setTimestamp(Date timestamp) {
        m_Timestamp = timestamp;
    }
}
