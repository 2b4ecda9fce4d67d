/*
 * Coordinates the threads of one identification: add makes the group their listener, startAll
 * starts them, and the caller waits either for all of them with joinAll or for the first match
 * with waitForResult. The finished set, filled by threadFinished under the group's lock, is what
 * waitForResult counts, and threadFinished's notifyAll wakes that wait. All tasks must be added
 * before startAll, since the list is not locked.
 */
package com.torlelin.image;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The search threads of one identification: started together and waited for together. The group
 * listens to its threads to learn when each has finished.
 */
public class TaskGroup implements IdentifyThread.Listener {
    private static Logger _log = Logger.getLogger(TaskGroup.class);

    private final List<IdentifyThread> tasks = new ArrayList<>();
    private final Set<IdentifyThread> finished = new HashSet<>();

    /**
     * Must happen before the task starts, because the thread reads its listener as it runs.
     */
    public void add(IdentifyThread task) {
        task.listener = this;
        tasks.add(task);
    }

    public boolean hasTasks() {
        return !tasks.isEmpty();
    }

    public void startAll() {
        tasks.forEach(Thread::start);
    }

    /**
     * Waits for every task to end, all together at most timeoutMillis; an interrupt ends the wait.
     */
    public void joinAll(long timeoutMillis) {
        // One deadline for all tasks: with 1000 ms and a first task taking 700 ms, the second gets
        // at most about 300 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        for (IdentifyThread task : tasks) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return;
            }
            try {
                task.join(left);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Waits until the result holds a match, every task has finished or timeoutMillis have passed.
     */
    public synchronized void waitForResult(long timeoutMillis, IdentifyResult result) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left;
        // A match ends the wait even while other tasks run; with no tasks, finished.size() already
        // equals tasks.size() and it returns at once.
        while (result.getMatch() == null && finished.size() < tasks.size()
                && (left = end - System.currentTimeMillis()) > 0) {
            try {
                // wait releases the group's lock, letting threadFinished record the task and
                // notify.
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public void threadStarted(IdentifyThread thread) {
        _log.debug(thread.getName() + " started");
    }

    @Override
    public synchronized void threadFinished(IdentifyThread thread, IdentifyResult result) {
        finished.add(thread);
        notifyAll();
    }
}
