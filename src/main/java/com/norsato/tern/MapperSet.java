/*
 * Holds Mapper instances in two maps, one keyed by class and one by type name; every method is
 * synchronized on the set.
 */
package com.norsato.tern;

import java.util.HashMap;
import java.util.Map;

/**
 * 映射器集合：按类和按类型名（传输中的记录名）登记。
 */
public class MapperSet {
	final Map<Class<?>, Mapper<?>> m_ByClass = new HashMap<Class<?>, Mapper<?>>();
	final Map<String, Mapper<?>> m_ByName = new HashMap<String, Mapper<?>>();

	public MapperSet() {
	}

	/**
	 * 按类登记（类名不会自动成为类型名，见register）。
	 */
	public synchronized <T> void regsiter(Mapper<T> mapper, Class<T> clazz) {
		m_ByClass.put(clazz, mapper);
	}

	/**
	 * 按类型名登记。
	 */
	public synchronized void register(Mapper<?> mapper, String name) {
		m_ByName.put(name, mapper);
	}

	/**
	 * 按类查找；没有按类登记时使用以简单类名登记的映射器。
	 * 
	 * @return 没有时返回null
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> Mapper<T> getMapper(Class<T> clazz) {
		Mapper<?> m = m_ByClass.get(clazz);
		if (m == null) {
			// Fallback example: a class User registered only under the name "User" is still found
			// here. Registering again under the same key replaces the earlier mapper.
			m = m_ByName.get(clazz.getSimpleName());
		}
		return (Mapper<T>) m;
	}

	/**
	 * 按类型名查找。
	 * 
	 * @return 没有时返回null
	 */
	public synchronized Mapper<?> getMapper(String name) {
		return m_ByName.get(name);
	}
}
