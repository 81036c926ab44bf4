package com.velbevia.gudianshucheng.store.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for all background work. Downloads hold a thread for long, so the pool grows
 * as needed and reuses idle threads.
 */
public class ThreadPoolUtils {
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		pool.execute(runnable);
	}
}
