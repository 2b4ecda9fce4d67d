/*
 * Runs agent tasks on one shared cached pool. Threads are created on demand and reused when idle,
 * and as daemons they never keep the JVM alive. Each submit renames the worker to the task name
 * for the task's duration. The Runnable form wraps the task as a Callable returning null, so its
 * Future yields null.
 */
package com.torlelin.utils.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The agent's shared pool. Each task runs on a daemon thread named after the task while it runs.
 */
public final class ThreadPool {
    private static final ThreadPool INSTANCE = new ThreadPool();

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPool() {
    }

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    public <T> Future<T> submit(String name, Callable<T> task) {
        return executor.submit(() -> {
            Thread thread = Thread.currentThread();
            String poolName = thread.getName();
            thread.setName(name);
            try {
                return task.call();
            } finally {
                // Restored in finally so that a reused worker never keeps an earlier task's name,
                // even when the task throws.
                thread.setName(poolName);
            }
        });
    }

    public Future<?> submit(String name, Runnable task) {
        return submit(name, () -> {
            task.run();
            return null;
        });
    }
}
