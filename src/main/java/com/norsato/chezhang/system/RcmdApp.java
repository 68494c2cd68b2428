/*
 * Persistent entry for a recommended app: name, description, link, package name, activity name and
 * creation time.
 */
package com.norsato.chezhang.system;

import com.norsato.chezhang.system.di.SystemDi;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class RcmdApp extends AbstractPersistent<SystemDi> {
    private String m_ActivityName;
    /**
     * These fields are public and can be assigned directly; the protected constructor leaves them
     * and m_ActivityName null.
     */
    public String m_AppName, m_AppInfo, m_AppLink, m_PackName;
    public Date m_CreateTime;

    protected RcmdApp(SystemDi context) {
        super(context);
    }

    /**
     * Sets only name, info and link; package name and creation time stay null until assigned
     * afterwards.
     */
    public RcmdApp(SystemDi context, String id, String appName, String appInfo, String appLink) {
        super(context, id);
        m_AppName = appName;
        m_AppInfo = appInfo;
        m_AppLink = appLink;
    }

    public String getAppName() {
        return m_AppName;
    }

    public String getAppInfo() {
        return m_AppInfo;
    }

    public String getAppLink() {
        return m_AppLink;
    }

    public Date getCreateTime() {
        return m_CreateTime;
    }

    public void setCreateTime(Date createTime) {
        m_CreateTime = createTime;
    }

    public String getPackName() {
        return m_PackName;
    }

    public String getActivityName() {
        return m_ActivityName;
    }

}
