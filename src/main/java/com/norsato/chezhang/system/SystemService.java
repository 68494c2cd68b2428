/*
 * Declares the app's system-level operations behind one interface: account login, logout and
 * password reset, verification codes, the current and auto-login user, city lists and version
 * checks, input and XianQuan histories, image and thumbnail loading, statistics sync, Awoker
 * reminder management and recommended apps. It holds signatures only, so callers depend on
 * whichever implementation is supplied.
 */
package com.norsato.chezhang.system;

import android.graphics.Bitmap;

import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.user.User;
import com.norsato.gis.GisMap;

import java.util.List;

public interface SystemService {

    public boolean logout();

    /**
     * Two login overloads: one takes account, verify and password, the other adds an app id and an
     * open id.
     */
    public boolean login(String account, String verify, String password);

    public boolean login(String appId, String account, String password, String openId);

    public boolean autoLogin(User user);
    
    public String getHotCityJson();

    public String getNewVersionUrl();

    public Object WxLogin(String code);

    public boolean WxLogin(String code, String openId, String userId, String headImage);

    public void initUser(User user);

    public void updateCitys();

    public boolean sendVertifyCode(String phoneNumber);

    public List<GisMap> getCitys();

    public String checkNewVersion();

    public int getAssistantTime();

    public User getCurrentUser();

    public void assistantSetting(int minute);

    public boolean pswReSet(String phone, String psw, String code);

    public boolean logoutAndSetPass(String num, String pass);

    public boolean verifyCodeForReset(String num);

    public boolean feedBack(String content);

    public List<String> getInputHistory(boolean start);

    public void addStartInputHistory(String startCity);

    public void addDestInputHistory(String destCity);

    public void addXianQuanHistory(String destcity);

    public void clearXianQuanHistory();

    public boolean statActvation(String actvation, boolean scan);

    public List<String> getXianQuanHistory();

    public boolean syncStat(byte[] raw);

    public Bitmap loadImage(String srclink, String cmId, boolean remote);

    public Bitmap loadThumbNailImage(String srclink, String cmId, boolean remote);
    
    /**
     * Takes the same inputs as the other two loaders, plus a ratio and a size.
     */
    public Bitmap loadThumbNailImgWithWH(String srclink,String cmId,int ratio,int size,boolean remote);
    
    public Bitmap showImage(String url);

    public int tryGetLocalCity(String cityName);

    /**
     * Both overloads return an Awoker built from either a CommentParams or an Order; cancelAwoker
     * addresses one by its id string.
     */
    public Awoker addAwoker(CommentParams cp, boolean awoke);
    public Awoker addAwoker(Order order, boolean awoke);
    public boolean cancelAwoker(String awokeId, boolean cancel);

    public List<Awoker> getAwokers();

    public User reloadUserMsg(String userId);

    public boolean isInsuranceOpen();

    public User getAutoLoginUser();

    public void setAutoLoginUser(User user);

    public User searchLastUser();

    public List<RcmdApp> getRecommendApps();

    public List<User> loadAppUsingMsgList(List<String> users);

}
