package com.norsato.mobile.persistence;

import com.norsato.tern.Persistent;

/** 远程持久化实体对象的父类 */
public interface RemotePersistent<E extends RemotePersistent<E>> extends Persistent {
}
