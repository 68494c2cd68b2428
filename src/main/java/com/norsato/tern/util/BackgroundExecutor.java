/*
 * Runs background tasks on a pool of daemon threads. execute records each task in m_Tasks and
 * schedules it. runTasks starts, right away, every recorded task whose flags share a bit with the
 * event. Task.run checks isReady each time and removes one-shot tasks, so a task fired by both the
 * timer and an event runs only once.
 */
package com.norsato.tern.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务执行器（守护线程池）；
 * 任务按延迟/间隔定时执行，也可由事件（runTasks）触发：任务标记与事件标记有相同位的任务被执行。
 * 每次执行前都由isReady(任务标记)判断能否执行；只执行一次的任务执行后即移除。
 */
public class BackgroundExecutor implements TaskExecutor {

	final ScheduledThreadPoolExecutor m_Executor;
	/**
	 * 登记的任务（事件触发时查找）
	 */
	final List<Task> m_Tasks;

	/**
	 * @param corePoolSize 线程数
	 * @param queueSize 任务表的初始容量
	 */
	public BackgroundExecutor(int corePoolSize, int queueSize) {
		m_Tasks = new ArrayList<Task>(queueSize);
		m_Executor = new ScheduledThreadPoolExecutor(corePoolSize, new ThreadFactory() {
			final AtomicInteger m_Count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				// Threads are named Background-1, Background-2 and so on; the Worker type lets
				// isBackground recognise them.
				Thread t = new Worker(r, "Background-" + m_Count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * 带这些标记的任务现在能否执行（子类覆盖）
	 * @param taskFlags
	 * @return
	 */
	public boolean isReady(int taskFlags) {
		return true;
	}

	/**
	 * 触发事件：在后台执行标记含有这些事件位且能执行的任务
	 * @param eventFlags
	 */
	protected void runTasks(int eventFlags) {
		synchronized (m_Tasks) {
			for (Task t : m_Tasks) {
				// The flags are matched by bits: task flags 0b0110 match event 0b0010 but not
				// 0b1000. Periodic tasks never leave m_Tasks, so events keep reaching them.
				if ((t.m_Flags & eventFlags) != 0 && isReady(t.m_Flags)) {
					m_Executor.execute(t);
				}
			}
		}
	}

	@Override
	public void execute(Runnable task, int flags, long delayMillis, long periodMillis) {
		// A period of zero or less makes a one-shot task.
		Task t = new Task(task, flags, periodMillis <= 0);
		synchronized (m_Tasks) {
			m_Tasks.add(t);
		}
		if (t.m_Once) {
			m_Executor.schedule(t, delayMillis, TimeUnit.MILLISECONDS);
		} else {
			m_Executor.scheduleWithFixedDelay(t, delayMillis, periodMillis, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public boolean isBackground() {
		Thread t = Thread.currentThread();
		return t instanceof Worker && ((Worker) t).getExecutor() == this;
	}

	/**
	 * 执行器的线程
	 */
	final class Worker extends Thread {
		Worker(Runnable r, String name) {
			super(r, name);
		}

		BackgroundExecutor getExecutor() {
			return BackgroundExecutor.this;
		}
	}

	/**
	 * 登记的任务
	 */
	final class Task implements Runnable {
		final Runnable m_Task;
		final int m_Flags;
		final boolean m_Once;

		Task(Runnable task, int flags, boolean once) {
			m_Task = task;
			m_Flags = flags;
			m_Once = once;
		}

		@Override
		public synchronized void run() {
			if (!isReady(m_Flags)) {
				// A one-shot task that is not ready returns before it is removed, so it stays
				// recorded and a later event can still run it.
				return;
			}
			if (m_Once) {
				synchronized (m_Tasks) {
					// 已经执行过
					if (!m_Tasks.remove(this)) {
						return;
					}
				}
			}
			try {
				m_Task.run();
			} catch (RuntimeException e) {
				// 异常不能中止定时任务
				Misc._Logger.warn(e.toString(), e);
			}
		}
	}
}
