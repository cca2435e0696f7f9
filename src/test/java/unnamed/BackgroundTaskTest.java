/*
 * Runs BackgroundTask directly for each kind shown and checks what reaches the callbacks. Kind 0
 * hands a typeface to a FontRequest's callback, kind 2 passes its payload to a Consumer, and kind
 * -1 turns a null or a message into an ok/msg map. Kind 1 drains a TaskQueue, and a recording
 * QueueScheduler shows the batch limit, the self-redispatch and that a throwing task is logged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    @Test
    public void forwardsToCallbacksAndReportsOkOrMsg() {
        Typeface[] ready = {null};
        new BackgroundTask(0, new FontRequest((TypefaceCallback) tf -> ready[0] = tf), Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, ready[0]);

        List<Object> accepted = new ArrayList<>();
        new BackgroundTask(2, (Consumer) accepted::add, "order 17").run();
        assertEquals(List.of("order 17"), accepted);

        List<Object> results = new ArrayList<>();
        // A null outcome means success with an empty msg; a string becomes msg with ok false.
        new BackgroundTask(-1, null, (ResultCallback) results::add).run();
        new BackgroundTask(-1, "wifi: refused", (ResultCallback) results::add).run();
        assertEquals(List.of(Map.of("ok", true, "msg", ""), Map.of("ok", false, "msg", "wifi: refused")),
                results);
    }

    @Test
    public void drainsTheQueueInBatchesOf16AndLogsFailures() {
        List<Integer> ran = new ArrayList<>();
        List<Runnable> dispatched = new ArrayList<>();
        TaskQueue queue = new TaskQueue(new QueueScheduler() {
            public boolean isDispatchNeeded(TaskQueue q) { return true; }
            public void dispatch(TaskQueue q, Runnable task) { dispatched.add(task); }
        });
        for (int i = 1; i <= 20; i++) {
            int n = i;
            queue.add(() -> ran.add(n));
        }
        // This throwing Runnable runs first and counts toward the batch of 16, which is why only
        // 15 queued tasks run on the first pass.
        BackgroundTask drain = new BackgroundTask(1, (Runnable) () -> {
            throw new IllegalStateException("bad task");
        }, queue);
        drain.run();
        assertEquals(15, ran.size());
        // isDispatchNeeded always says yes, so after 16 tasks the drain hands itself to dispatch
        // and returns; the second run finishes the last 5 and, with the queue empty, dispatches
        // nothing more.
        assertEquals(List.of(drain), dispatched);
        drain.run();
        assertEquals(20, ran.size());
        assertEquals(1, dispatched.size());
        // ShadowLog captures android.util.Log, so finding "bad task" there shows the failure was
        // logged rather than thrown out of run.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("bad task")));
    }
}
