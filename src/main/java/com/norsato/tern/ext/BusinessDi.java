package com.norsato.tern.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;

/**
 * 业务对象的上下文（各模块Di的父接口）。
 */
public interface BusinessDi {
	/**
	 * @return 类的存储器；没有时返回null
	 */
	<E extends Persistent> Persister<E> getPersister(Class<E> clazz);
}
