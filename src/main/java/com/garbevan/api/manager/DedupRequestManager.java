/*
 * Lets one DedupTask run at a time and queues later ones.
 */
package com.garbevan.api.manager;

import com.garbevan.api.tasks.DedupTask;

import java.util.LinkedList;
import java.util.Queue;

public class DedupRequestManager {

    private int dedupCounter = 0;
    private Queue<DedupTask<?>> waitQueue = new LinkedList<DedupTask<?>>();
    private boolean running = false;
    
    /**
     * Returns the new counter value when the task may run now and 0 when it is queued; e.g. a
     * first call returns 1, a second before any handoff returns 0.
     */
    public int request(DedupTask<?> task) {
        dedupCounter += 1;
        int result = 0;
        if (running) {
            // Enqueue
            waitQueue.add(task);
        } else {
            // Run task
            running = true;
            result = dedupCounter;
        }
        return result;
    }
    /**
     * Call when a task ends; running stays true while queued tasks remain.
     */
    public DedupTask<?> getPendingTask() {
        DedupTask<?> task = waitQueue.poll();
        running = task != null;
        return task;
    }
}
