/*
 * Decides whether a TaskQueue's worker must yield, and runs it again later when it does.
 */
package unnamed;

public interface QueueScheduler {
    boolean isDispatchNeeded(TaskQueue queue);

    void dispatch(TaskQueue queue, Runnable task);
}
