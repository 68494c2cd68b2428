/*
 * Declares user-level operations: loading a user from a message, getting the built-in system user,
 * setting passwords, managing address friends, listing favourite route groups and refreshing the
 * register persister.
 */
package com.norsato.chezhang.user;

import com.norsato.chezhang.sns.RouteGroup;

import java.util.List;

public interface UserService {

    User loadUserMsg(String msg);

    /**
     *系统内嵌用户
     */
    User getSystemUser();

    /**
     * PasswordSetting  密码设置
     */
    User paswordSetting(String operated, String verifyPass,String userName,String userPass);

    AddressFriend createAddressFriend();

    /**
     * 返回本地地址
     */
     List<AddressFriend> getLocalAddressFriends();

    List<RouteGroup> favorRoutes(String unuseUid);


    boolean updateRegisterPersister();
}
