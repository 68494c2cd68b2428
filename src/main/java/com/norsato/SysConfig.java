/*
 * Reuses UserConfig's name, content and last-update fields unchanged for a system configuration
 * row and adds no behaviour.
 */
package com.norsato;

import com.norsato.chezhang.user.UserConfig;

import java.util.Date;

/**
 * 系统配置项（表sys_config的一行），与用户配置项同形。
 */
public class SysConfig extends UserConfig {

	public SysConfig(String name, String content, Date lastUpdate) {
		super(name, content, lastUpdate);
	}
}
