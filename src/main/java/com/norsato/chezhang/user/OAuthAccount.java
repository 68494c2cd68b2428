/*
 * Persistent third-party login account built from a type, open id and open key, holding access and
 * refresh tokens with their lifetimes. updateInfo replaces both tokens, records the current time
 * in m_TokenUpdateTime and marks the record updated. Both expiry checks measure age from that
 * stored time, so tokens set through the separate setters are judged against whatever update time
 * is held.
 */
package com.norsato.chezhang.user;

import com.norsato.chezhang.user.di.UserDi;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

public class OAuthAccount extends AbstractPersistent<UserDi> {
    private int m_Type;
    private String m_ScreenName;
    private String m_OpenKey;
    private String m_OpenId;

    private Date m_Timestamp;
    /**
     * A lifetime in seconds counted from m_TokenUpdateTime, not an absolute time, since the checks
     * compare it with elapsed seconds.
     */
    private long m_AccessTokenExpire;
    private String m_AccessToken;
    private long m_RefreshTokenExpire;
    private long m_TokenUpdateTime;
    private String m_RefreshToken;

    public OAuthAccount(UserDi di, String id, int type, String openid, String openKey) {
        super(di, id, false);
        m_Type = type;
        m_OpenId = openid;
        m_OpenKey = openKey;
    }

    public String getOpenId() {
        return m_OpenId;
    }

    public String getOpenKey() {
        return m_OpenKey;
    }

    public String getScreemName() {
        return m_ScreenName;
    }

    public void setScreemName(String screemName) {
        this.m_ScreenName = screemName;
    }

    public String getAccessToken() {
        return m_AccessToken;
    }

    public void setAccessToken(String accessToken) {
        this.m_AccessToken = accessToken;
    }

    public long getAccessTokenExpire() {
        return m_AccessTokenExpire;
    }

    public void setAccessTokenExpire(long accessTokenExpire) {
        this.m_AccessTokenExpire = accessTokenExpire;
    }

    public String getRefreshToken() {
        return m_RefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.m_RefreshToken = refreshToken;
    }

    public long getRefreshTokenExpire() {
        return m_RefreshTokenExpire;
    }

    public void setRefreshTokenExpire(long refreshTokenExpire) {
        this.m_RefreshTokenExpire = refreshTokenExpire;
    }

    public int getType() {
        return m_Type;
    }

    public long getTokenUpdateTime() {
        return m_TokenUpdateTime;
    }

    public void setTokenUpdateTime(long mTokenUpdateTime) {
        this.m_TokenUpdateTime = mTokenUpdateTime;
    }

    public Date getTimestamp() {
        return m_Timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.m_Timestamp = timestamp;
    }

    /**
     * Stamps the current time and calls markUpdate, without markPersistent.
     */
    public void markTimestamp() {
        m_Timestamp = new Date();
        markUpdate();
    }

    public void updateInfo(String mAccessToken, long mAccessTokenExpire, String mRefreshToken, long mRefreshTokenExpire){
        m_AccessToken = mAccessToken;
        m_AccessTokenExpire = mAccessTokenExpire;
        m_RefreshToken = mRefreshToken;
        m_RefreshTokenExpire = mRefreshTokenExpire;
        m_TokenUpdateTime = System.currentTimeMillis();
        markUpdate();
    }

    /**
     * Counts as expired when there is no token or the lifetime is 0. Otherwise elapsed seconds
     * plus a one-hour margin are compared with the lifetime, so tokens count as expired one hour
     * early. For example, a lifetime of 7200 with 3700 s elapsed gives 3700 + 3600 = 7300, which
     * is expired.
     */
    public boolean isAccessTokenExpired(){
        if(m_AccessToken == null || 0 == m_AccessTokenExpire){
            return true;
        }

        long offset = 3600; // 秒
        return (System.currentTimeMillis() - m_TokenUpdateTime)/1000 + offset >= m_AccessTokenExpire;
    }

    /**
     * Applies the same rule as isAccessTokenExpired to the refresh token and its lifetime.
     */
    public boolean isRefreshTokenExpired(){
        if(m_RefreshToken == null || 0 == m_RefreshTokenExpire){
            return true;
        }

        long offset = 3600; // 秒
        return  (System.currentTimeMillis() - m_TokenUpdateTime)/1000  + offset >= m_RefreshTokenExpire;
    }
}
