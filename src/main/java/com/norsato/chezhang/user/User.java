/*
 * Models a user account as a persistent entity: its own fields hold profile, login and session
 * data, while orders, coupons, passengers, icons and reward logs are read or changed by delegating
 * to the UserDi from getPersistenceDi. The persistence id gives two keys: its ordinal, used for
 * local lookups and the system-account check, and its remote id, used for remote lookups and
 * identity comparisons. markTimestamp stamps the current time and flags the object through
 * markPersistent and markUpdate; only the constructor and setDate call it, and the other setters
 * just assign. initLogin decides whether to hand a stored user to SystemService.autoLogin.
 */
package com.norsato.chezhang.user;

import android.graphics.Bitmap;

import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.user.di.UserDi;
import com.norsato.tern.UniteId;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class User extends AbstractPersistent<UserDi> {
    /**
     * isSystemUser compares the id ordinal with this bare id, not with the full SYSTEM_ACCOUNT
     * string built from it.
     */
    public static final String SYSTEM_ACCOUNT_ID = "android_chief";
    public static final String SYSTEM_ACCOUNT = "$" + SYSTEM_ACCOUNT_ID
            + "@service.example";
    /**
     * Computed once when the class loads, so the constant holds the Misc.md5Hash result.
     */
    public static final String SYSTEM_PASSCODE = Misc.md5Hash("<system-passcode>");

    public static final String NEED_TRANS_PASS = "1";
    public static final String NOT_TRANS_PASS = "0";

    public User(final UserDi di, final String id) {
        super(di, true);
        // The id string is parsed and retyped to User, so the persistence id always carries the
        // User type.
        this.m_Id = UniteId.valueOf(id).changeType(User.class);
        // Sets m_Timestamp and flags the new object for persisting and updating.
        markTimestamp();
    }

    private String m_LoginName;

    private int m_AttCount;

    /**
     * Read by isOnlyTokenLogin, where only the value 1 means token-only login.
     */
    private int m_TokenLogin;

    private String m_IconId;

    /**
     * Passed to both icon loaders, and reset to the current time by upLoadIcon after a successful
     * upload.
     */
    private Date m_ImgModify;

    public String getLoginName() {
        return m_LoginName;
    }

    public void setLoginName(final String loginName) {
        m_LoginName = loginName;
    }

    private String m_NickName;

    public String getNickName() {
        return m_NickName;
    }

    /**
     * Tries the nickname, then the real name, then the login name, passing each through
     * PageHelp.disturbNickname and testing emptiness after that transform. For example, a null
     * nickname and the name "Li" yield the transformed "Li". If all three come out empty, the
     * login name's result is returned anyway.
     */
    public String getDisplayName() {
        String str = PageHelp.disturbNickname(m_NickName);
        if (Misc.isEmpty(str)) {
            str = PageHelp.disturbNickname(m_Name);
        }
        if (Misc.isEmpty(str)) {
            str = PageHelp.disturbNickname(m_LoginName);
        }
        return str;
    }

    public void setNickName(final String nickName) {
        this.m_NickName = nickName;
    }

    private String m_Password;

    public String getPassword() {
        return m_Password;
    }

    public void setPassword(final String password) {
        this.m_Password = password;
    }

    private String m_Info;

    public String getInfo() {
        return m_Info;
    }

    public void setInfo(final String info) {
        this.m_Info = info;
    }

    private Date m_Date;

    public void setDate(final Date date) {
        m_Date = date;
        // Unlike the other setters, changing the date re-stamps the object and flags it for
        // persistence.
        markTimestamp();
    }

    public Date getDate() {
        return m_Date;
    }

    /**
     * Reached only through its accessors; getUsualPassengers and createPassenger get passengers
     * from UserDi, not from this field.
     */
    private List<UsualPassenger> m_Passnegers;

    public List<UsualPassenger> getPassnegers() {
        return m_Passnegers;
    }

    public void setPassnegers(final List<UsualPassenger> psgs) {
        m_Passnegers = psgs;
    }

    private String m_TokenLoginName;

    public void setTokenLoginName(String loginName){
        m_TokenLoginName = loginName;
    }

    public String getTokenLoginName() {
        return m_TokenLoginName;
    }
    private String m_Account;

    public void setAccount(final String account) {
        m_Account = account;
    }

    public String getAccount() {
        return m_Account;
    }

    /**
     * Set to the current time by markTimestamp, or set directly by setTimestamp without flagging
     * the object.
     */
    private Date m_Timestamp;

    public void setTimestamp(final Date timestamp) {
        m_Timestamp = timestamp;
    }

    public Date getTimeStamp() {
        return m_Timestamp;
    }

    private String m_Name;

    public void setName(final String name) {
        this.m_Name = name;
    }

    public String getName() {
        return m_Name;
    }

    public String getIconId() {
        return m_IconId;
    }

    public void setIconId(final String iconId) {
        m_IconId = iconId;
    }

    public boolean hasIcon() {
        return !Misc.isEmpty(m_IconId);
    }

    public Date getImgModify() {
        return m_ImgModify;
    }

    public void setImgModify(Date imgModify) {
        m_ImgModify = imgModify;
    }

    public void setTokenLogin(int tokenLogin) {
        m_TokenLogin = tokenLogin;
    }
    public int getTokenLogin() {
        return m_TokenLogin;
    }

    public int getAttCount() {
        return m_AttCount;
    }

    public void setAttCount(int attCount) {
        m_AttCount = attCount;
    }

    private long m_PollTimestamp;

    public long getPollTimeStamp() {
        return m_PollTimestamp;
    }

    public void setPollTimestamp(long pollTimestamp) {
        m_PollTimestamp = pollTimestamp;
    }

    public boolean modiyInfo(String account, String msg) {
        return getPersistenceDi().modifyInfo(account, msg);
    }

    /**
     * Sends the icon through UserDi only; unlike upLoadIcon, it neither resets m_ImgModify nor
     * saves a local copy.
     */
    public boolean modifyIcon(byte[] icon) {
        return getPersistenceDi().modifyIcon(icon);
    }

    public List<Coupon> getCoupons() {
        return getPersistenceDi().getCoupons();
    }

    public UsualPassenger modifyPassenger(UsualPassenger usurper) {
        return getPersistenceDi().modifyPassenger(usurper);
    }

    public boolean removePassenger(UsualPassenger usurper) {
        return getPersistenceDi().removePassenger(usurper);
    }

    /**
     * 同一身份证号的乘客已存在时更新其信息，否则新建乘客
     */
    public UsualPassenger createPassenger(String name, String idCard, String mobile) {
        // Matching is by exact, case-sensitive ID card number, and the first match is updated in
        // place, so no duplicate is created.
        List<UsualPassenger> usurpers = getUsualPassengers();
        if (usurpers != null) {
            for (UsualPassenger sp : usurpers) {
                // idCard must be non-null, because equals is called on it for each existing
                // passenger.
                if (idCard.equals(sp.getIdCard())) {
                    sp.setName(name);
                    sp.setMobile(mobile);
                    // Re-stamping flags the passenger for update before flush writes it out.
                    sp.markTimestamp();
                    sp.flush();
                    return sp;
                }
            }
        }
        // With no match, UserDi creates the passenger. If it returns null, that null is returned
        // without stamping or flushing.
        UsualPassenger usurper = getPersistenceDi().createPassenger(name, idCard, mobile);
        if (usurper != null) {
            usurper.markTimestamp();
            usurper.flush();
        }
        return usurper;
    }
    public AddressFriend createAddressFriend() {
        return getPersistenceDi().createAddressFriend();
    }
    public List<UsualPassenger> getUsualPassengers() {
        // Local passengers keyed by the ordinal come first; the remote list keyed by the remote id
        // is fetched only when the local one is null or empty.
        List<UsualPassenger> usurpers = getPersistenceDi().getLocalPassegers(getPersistenceId().getOrdinal());
        if (usurpers == null || usurpers.isEmpty()) {
            usurpers = getPersistenceDi().getUsualPassengers(getPersistenceId().getRemoteId());
        }
        List<UsualPassenger> newlist;
        // Null entries are dropped, and a missing list becomes an immutable empty list, so the
        // result is never null. For example, remote [a, null, b] gives a new list [a, b].
        if (usurpers == null || usurpers.isEmpty()) {
            newlist = Collections.emptyList();
        } else {
            newlist = new ArrayList<>();
            for (UsualPassenger usurper : usurpers) {
                if (usurper != null) {
                    newlist.add(usurper);
                }
            }
        }
        return newlist;
    }

    public List<AddressFriend> getAddressFriends() {
        // Reads local data only, with no remote fallback as in getUsualPassengers.
        return getPersistenceDi().getLocalAddressFriends(getPersistenceId().getOrdinal());
    }


    public List<Order> getLocalOrders(int localCount) {
        return getPersistenceDi().getLocalOrders(localCount);
    }

    public Order getRecentlyWaitGetOnOrder() {
        return getPersistenceDi().getRecentlyWaitGetOnOrder();
    }
    public List<Order> updateOrders(boolean onlyActive) {
        return getPersistenceDi().updateOrders(onlyActive);
    }

    public List<Order> listOrders(boolean onlyActive) {
        return getPersistenceDi().listOrders(onlyActive);
    }

    public boolean isValidatable() {
        // Requires both a non-system account and a non-empty password.
        return !isSystemUser() && !Misc.isEmpty(getPassword());
    }

    public boolean isSystemUser() {
        final String account = this.getPersistenceId().getOrdinal();
        return SYSTEM_ACCOUNT_ID.equals(account);
    }

    //提示个数
    public int[] loadOrderTips() {
        return getPersistenceDi().loadOrderTips();
    }

    public double[] getValidVoucher() {
        return getPersistenceDi().getValidVoucher();
    }

    public List<Coupon> getValidCoupons() {
        return getPersistenceDi().getValidCoupons();
    }

    public int loadValidCouponCount() {
        return getPersistenceDi().getValidCouponCount();
    }
    public Bitmap loadIconImage(boolean isLoadSize) {
        UniteId uid = this.getPersistenceId();
        // Passes the remote id, the ordinal and m_ImgModify along, and forwards isLoadSize
        // unchanged.
        return getPersistenceDi().loadIconImage(uid.getRemoteId(), uid.getOrdinal(), m_ImgModify, isLoadSize);
    }

    public Bitmap loadThumbNailIconImage(boolean isLoadSize) {
        UniteId uid = this.getPersistenceId();
        return getPersistenceDi().loadThumbNailIconImage(uid.getRemoteId(), uid.getOrdinal(), m_ImgModify, isLoadSize);
    }


    public boolean upLoadIcon(byte[] icon) {
        // The local copy is saved and m_ImgModify is advanced only after UserDi reports success,
        // so a failed upload leaves both unchanged.
        boolean isSuccess = getPersistenceDi().modifyIcon(icon);
        if (isSuccess) {
            m_ImgModify = new Date();
            getPersistenceDi().saveIconImage(getPersistenceId().getOrdinal(), icon);
        }
        return isSuccess;
    }

    public void markTimestamp() {
        m_Timestamp = new Date();
        markPersistent();
        markUpdate();
    }

    public List<RouteGroup> getFavorRoutes() {
        return getPersistenceDi().favorRouteGroups(getPersistenceId().getRemoteId());
    }

    public String getPersistentMark() {
        // A null remote id maps to an empty string, so two users without remote ids compare as the
        // same user in isSameUser.
        return getPersistenceId().getRemoteId() == null ? "" : getPersistenceId().getRemoteId();
    }

    public boolean isSameUser(User user) {
        // A null argument gives false.
        return user != null && getPersistentMark().equals(user.getPersistentMark());
    }

    public boolean isSameUser(String userID) {
        // A null userID gives false, since the mark is never null.
        return getPersistentMark().equals(userID);
    }

    public List<RewardLog> loadRewardLogs(int page) {
        return getPersistenceDi().loadRewardLogs(page);
    }

    public List<RewardLog> localRewardLogs() {
        return getPersistenceDi().loaclRewardLogs();
    }

    public boolean isOnlyTokenLogin() {
        // Any other value, including the default 0, means not token-only.
        return 1 == m_TokenLogin;
    }

    /**
     * @return true 自动登录
     */
    public static boolean initLogin(User user, DataSource ds, SystemService systemService) {
        try {
            // Auto-login runs only for a non-null, non-system user, and only while ds has no
            // persister for Order. A null ds throws here, and the catch below turns that into
            // false.
            if (user != null && !user.isSystemUser() && ds.getPersister(Order.class) == null) {
                // true is returned only if autoLogin completes without throwing.
                systemService.autoLogin(user);
                return true;
            }
        } catch (Exception e) {

        }
        // Reached when a condition fails or an exception from the checks or from autoLogin was
        // swallowed.
        return false;
    }

    private String m_SessionId;
    public String getSessionId() {
        return m_SessionId;
    }

    public void setSessionId(String sessionId) {
        m_SessionId = sessionId;
    }
}
