/*
 * Persistent record of a friend's name and mobile number under an owner id, with a timestamp. The
 * setters only change fields; markTimestamp is the only member that stamps the current time and
 * flags the record, through markPersistent and then markUpdate.
 */
package com.norsato.chezhang.user;

import com.norsato.chezhang.user.di.UserDi;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class AddressFriend extends AbstractPersistent<UserDi> {
    private String m_Name;
    private String m_Mobile;
    private String m_Owner;
    private Date m_Timestamp;

    public AddressFriend(UserDi di, String id) {
        super(di, id);
    }

    public void setName(String name) {
        m_Name = name;
    }

    public String getName() {
        return m_Name;
    }

    public void setMobile(String mobile) {
        m_Mobile = mobile;
    }

    public String getMobile() {
        return m_Mobile;
    }

    public void setOwner(String owner) {
        m_Owner = owner;
    }

    public String getOwner() {
        return m_Owner;
    }

    public void markTimestamp() {
        m_Timestamp = new Date();
        markPersistent();
        markUpdate();
    }

    public Date getTimestamp() {
        return m_Timestamp;
    }

    /**
     * Sets the field only, without flagging the record as markTimestamp does.
     */
    public void setTimestamp(Date timestamp) {
        m_Timestamp = timestamp;
    }

}
