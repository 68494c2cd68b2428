package com.norsato.tern.util;

/**
 * 可销毁的对象（进程退出时释放资源）；
 */
public interface Destroyable {
	/**
	 * 销毁，释放资源
	 */
	void destroy();
}
