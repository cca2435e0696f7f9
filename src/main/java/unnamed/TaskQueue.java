/*
 * Queue of pending Runnables that kind 1 of BackgroundTask drains, together with the scheduler
 * that re-dispatches the draining task after each batch.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class TaskQueue extends ConcurrentLinkedQueue<Runnable> {
    public final QueueScheduler scheduler;

    public TaskQueue(QueueScheduler scheduler) {
        this.scheduler = scheduler;
    }

    // The next pending task, or null when the queue is empty.
    public Runnable nextTask() {
        return poll();
    }
}
