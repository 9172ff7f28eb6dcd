package com.xk72.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shared background execution: a daemon Timer for delayed tasks and a daemon thread pool for
 * work that should run now.
 */
public final class TaskScheduler {

    /**
     * A daemon thread, so pending tasks do not keep the JVM alive. One Timer thread runs its tasks
     * one at a time, so a slow task delays the ones after it.
     */
    private static final Timer TIMER = new Timer("TaskScheduler-timer", true);

    /**
     * Threads are created as needed and idle ones reused. All are daemon threads and share one
     * name.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TaskScheduler-worker");
        t.setDaemon(true);
        return t;
    });

    private TaskScheduler() {
    }

    public static void schedule(TimerTask task, long delayMs) {
        TIMER.schedule(task, delayMs);
    }

    public static void schedule(Runnable task) {
        POOL.execute(task);
    }

    public static Future<?> submit(Runnable task) {
        return POOL.submit(task);
    }

}
