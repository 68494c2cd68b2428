package com.norsato.chezhang.system.service;

import com.norsato.tern.ext.PersistentStore;

/**
 * 系统存储
 */
public interface SystemStore extends PersistentStore {
}
