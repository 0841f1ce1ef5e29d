/*
 * Shares one process-wide scheduled executor backed by a single thread, so tasks submitted through
 * it run one at a time.
 */
package com.brivovex.mobile.android.gameday.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Helper for threads.
 *
 */
public class ThreadHelper {
	private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(1);

	/**
	 * @return scheduler
	 */
	public static ScheduledExecutorService getScheduler() {
    return POOL;
  }
	
}
