package com.norsato.mobile.persistence;

import com.norsato.tern.Entity;

/** 远程持久化实体对象的父类 */
public interface RemotePersistent extends Entity {
}
