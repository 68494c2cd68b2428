/*
 * Holds one immutable per-user setting as a key, a string value and a last-update time, with the
 * known key names and the "1"/"0" boolean encoding as constants.
 */
package com.norsato.chezhang.user;

import java.util.Date;

public class UserConfig {
    public static final String CONFIG_ASSIT_SETTING = "assist_setting";//开启或关闭辅助功能
    public static final String CLIENT_LAST_GROUP = "last_group";//最近访问的线路
    public static final String CLIENT_LAST_PEER = "last_peer";
    public static final String CARRIER_ID_LIST = "carrier_id_list";//承运商
    public static final String CLIENT_LAST_BROADCAST = "last_broadcast";//最后一次广播记录时间
    public static final String TRUE_VALUE = "1";//真
    public static final String FALSE_VALUE = "0";
    public final String key;
    public final String value;
    public final Date lastUpdate;

    public UserConfig(String key, String value, Date lastUpdate) {
        this.key = key;
        this.value = value;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Only the exact value "1" is true; null, "0" or any other text is false.
     */
    public boolean isTrue() {
        return TRUE_VALUE.equals(value);
    }
}
