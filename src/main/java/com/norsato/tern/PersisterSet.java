/*
 * Registry of Persister instances keyed by class in a LinkedHashMap, so iteration follows
 * registration order. It also carries the MapperSet it was built with.
 */
package com.norsato.tern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 存储器集合，按类登记。
 */
public class PersisterSet {
	final MapperSet m_Mappers;
	final Map<Class<?>, Persister<?>> m_Persisters = new LinkedHashMap<Class<?>, Persister<?>>();

	public PersisterSet(MapperSet mappers) {
		m_Mappers = mappers;
	}

	public MapperSet getMappedSet() {
		return m_Mappers;
	}

	public synchronized <E extends Persistent> void regsiter(Class<E> clazz, Persister<E> persister) {
		m_Persisters.put(clazz, persister);
	}

	/**
	 * @return 没有时返回null
	 */
	@SuppressWarnings("unchecked")
	public synchronized <E extends Persistent> Persister<E> getPersister(Class<E> clazz) {
		return (Persister<E>) m_Persisters.get(clazz);
	}

	/**
	 * 按完整标识取对象，存储器由标识中的类型名（简单类名）选出。
	 * 
	 * @return 没有类型、没有该类型的存储器或没有该对象时返回null
	 */
	@SuppressWarnings("unchecked")
	public <E extends Persistent> E get(String id) {
		UniteId uid = UniteId.valueOf(id);
		if (uid == null || uid.getType() == null) {
			return null;
		}
		Persister<?> ps = null;
		synchronized (this) {
			// For "g12@RouteGroup@g12", the first registered class whose simple name is RouteGroup
			// is chosen and the full id text is passed on. Untyped text such as "x-1f" has already
			// returned null.
			for (Map.Entry<Class<?>, Persister<?>> e : m_Persisters.entrySet()) {
				if (e.getKey().getSimpleName().equals(uid.getType())) {
					ps = e.getValue();
					break;
				}
			}
		}
		// The persister's own get runs after the lock is released.
		return ps == null ? null : (E) ps.get(id);
	}

	public synchronized Iterable<Persister<?>> getPersisters() {
		// Returns a copy, so cleanup iterates without holding the lock even if registrations
		// change meanwhile.
		return new ArrayList<Persister<?>>(m_Persisters.values());
	}

	/**
	 * 每个存储器都cleanup。
	 */
	public void cleanup() {
		for (Persister<?> ps : getPersisters()) {
			ps.cleanup();
		}
	}
}
