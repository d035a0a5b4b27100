/*
 * Runs submitted events on a lazily built thread pool owned by a single process-wide instance. The
 * first enqueue creates a pool backed by a 128-slot queue; onEventRemoved shuts the pool down once
 * that queue is empty, and the next enqueue builds a new one. onEventRemoved reads queue.size()
 * without a null check, so it must only follow an enqueue that created the queue.
 */
package com.elmelia.ads.chocolate;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class EventQueueManager {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Clamped to 2..4 threads: 8 CPUs gives min(7, 4) = 4; 2 CPUs gives min(1, 4) = 1, raised to
     * 2.
     */
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    /**
     * For 8 CPUs this is 17. ThreadPoolExecutor adds threads beyond the core count only once the
     * 128-slot queue is full, and those extra threads end after 30 idle seconds.
     */
    private static final int maxPoolSize = (cpuCount * 2) + 1;

    private ExecutorService executor = null;
    private BlockingQueue<Runnable> queue = null;

    private static EventQueueManager instance = new EventQueueManager();

    private EventQueueManager() {
    }

    public static EventQueueManager getInstance() {
        return instance;
    }

    synchronized void enqueue(Runnable runnable) {
        try {
            ChocolateLogger.d("EventQueueManager", "Added Event in QueueManager...");
            if (executor == null) {
                ChocolateLogger.d("EventQueueManager", "Executor Created...");
                // Queue holds at most 128 pending events
                queue = new LinkedBlockingQueue<>(128);
                // Create executor
                executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 30L,
                        TimeUnit.SECONDS, queue, threadFactory);
            }
            executor.submit(runnable);
            ChocolateLogger.d("EventQueueManager", "Add Event Ended...");
        } catch (RejectedExecutionException e) {
            ChocolateLogger.info("EventQueueManager", e);
            queue.clear();
        }
    }

    synchronized void onEventRemoved() {
        ChocolateLogger.d("EventQueueManager", "Removed Event Size : " + queue.size());
        if (queue.isEmpty()) {
            // shutdown lets running and queued tasks finish but accepts no new ones; clearing the
            // fields makes the next enqueue start a fresh pool.
            if (executor != null) executor.shutdown();
            executor = null;
            queue = null;
            ChocolateLogger.d("EventQueueManager", "No Event in Queue so Stopped...");
        } else ChocolateLogger.d("EventQueueManager", "Process Next Event from Queue...");
    }

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // The counter is static, so thread numbers keep rising across every pool this class
            // creates.
            return new Thread(r, "AsyncTask #" + threadCount.getAndIncrement());
        }
    };

}
