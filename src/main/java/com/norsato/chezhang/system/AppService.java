/*
 * Declares the app-wide service contract for user sessions, login and passwords, orders, cities,
 * images, favorites, notices and cache. It fixes only signatures; what each boolean result or flag
 * means comes from the implementing class. Collections come back as raw List, so callers cast each
 * element themselves.
 */
package com.norsato.chezhang.system;

import android.graphics.Bitmap;

import com.norsato.chezhang.sns.params.CommentParams;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.user.User;

import java.util.List;

public interface AppService {
    public List filterList(List list);
    /**
     * All three image loaders return a Bitmap and take a trailing boolean flag whose effect is
     * left to the implementation.
     */
    public Bitmap loadImage(String url,String path,boolean cache);
    /**
     * Both factories return an Awoker, built either from an order plus a flag or from comment
     * parameters.
     */
    public Awoker createOrderAwoker(Order order,boolean force);
    public Awoker createCommentAwoker(CommentParams params);

    public boolean authenticate(String userId, String vault,String signType,String password);

    public boolean changePassword(String oldVault,String newVault,String userToken);
    public int getUnreadCount();
    public void saveUser(User user);
    public List getCityList();
    public void setCurrentCity(String city);
    public boolean isLoggedIn();
    public User getCurrentUser();
    public void clearUser();
    public boolean verifyCode(String code, String userId, String userToken);
    public String getCityName();
    public List getAwokers(boolean expire);
    public boolean saveToken(String tag, String userToken, String userId);
    public boolean isSameUser(User user);
    public boolean saveAvatar(byte [] data);
    public List getOrderList();
    public boolean removeOrder(String id);
    public String getAccountToken();
    public boolean checkPassword(String userPwd, String vault);
    public boolean modifyPassword(String userPwd, String vault, String token, String userId);
    public void clearCache(String table);
    public User findUser(String userId);
    public Bitmap loadThumbnail(String remoteUrl,String fileName,boolean force);
    public Bitmap loadBitmapCached(String remoteUrl,String bigUrl,boolean force);
    public boolean isBlacklisted(String userToken);
    public boolean isFavorite(String pid);
    public void removeFavorite(String productId);
    public boolean hasNewNotice();
    public void setLimit(int limit);
    public void updateCitys();
    public int countOrders(String token);
    public boolean setVisible(String title, boolean visible);
    /**
     * Returns a plain Object, so callers must cast to the type they expect from that path.
     */
    public Object readObject(String path);
}
