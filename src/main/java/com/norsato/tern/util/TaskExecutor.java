package com.norsato.tern.util;

/**
 * 后台任务执行器；
 */
public interface TaskExecutor {
	/**
	 * 加入任务
	 * @param task 任务
	 * @param flags 任务标记（由执行器的isReady判断能否执行，高位为触发事件）
	 * @param delayMillis 首次执行的延迟
	 * @param periodMillis 重复执行的间隔，&lt;=0表示只执行一次
	 */
	void execute(Runnable task, int flags, long delayMillis, long periodMillis);

	/**
	 * 当前线程是否执行器的后台线程
	 * @return
	 */
	boolean isBackground();
}
