/*
 * Each register call adds its own JVM shutdown hook thread, named "Shutdown-" plus the object's
 * simple class name, which calls destroy() at exit.
 */
package com.norsato.tern.util;

/**
 * 进程退出时销毁登记的对象；
 */
public final class Shutdown {

	private Shutdown() {
	}

	/**
	 * 登记对象，虚拟机退出时调用其destroy()。登记时不回调（构造函数中调用）。
	 * @param d
	 */
	public static void register(final Destroyable d) {
		Runtime.getRuntime().addShutdownHook(new Thread("Shutdown-" + d.getClass().getSimpleName()) {
			@Override
			public void run() {
				d.destroy();
			}
		});
	}
}
