/*
 * Delays writes: ShareCacheFlusher.mark calls schedule, which plans one flush of the cache m_Delay
 * seconds later. All instances share one timer thread, so their flushes run one after another.
 */
package com.norsato.tern.ext;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 延迟写入：对象被标记后，过delay秒在后台线程写入所有待写对象。
 */
public class DelayFlusher {
	static ScheduledExecutorService _Timer;

	int m_Delay;
	ScheduledFuture<?> m_Task;

	public DelayFlusher() {
	}

	/**
	 * @param delay
	 *            秒
	 */
	public void setDelay(int delay) {
		m_Delay = delay;
	}

	/**
	 * 已有计划时不再重复。
	 */
	synchronized void schedule(final ShareCacheFlusher cache) {
		if (m_Task != null) {
			return;
		}
		m_Task = timer().schedule(new Runnable() {
			@Override
			public void run() {
				synchronized (DelayFlusher.this) {
					// Clearing the task before flushing means marks made during the flush plan a
					// new run and are not lost.
					m_Task = null;
				}
				cache.flush();
			}
		}, m_Delay, TimeUnit.SECONDS);
	}

	synchronized void cancel() {
		if (m_Task != null) {
			// Passing false lets a flush that is already running finish.
			m_Task.cancel(false);
			m_Task = null;
		}
	}

	static synchronized ScheduledExecutorService timer() {
		if (_Timer == null) {
			// A single daemon thread is created lazily; being a daemon, it does not keep the JVM
			// alive.
			_Timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "DelayFlusher");
					t.setDaemon(true);
					return t;
				}
			});
		}
		return _Timer;
	}
}
