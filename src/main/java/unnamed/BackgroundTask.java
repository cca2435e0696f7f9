/*
 * Runs one of several small jobs picked by kind, casting target and payload to whatever that kind
 * needs. Kind 5 scans each local IPv4 /24 for hosts that accept a connection on port 9100. It does
 * this by queueing one kind 3 task per address onto a thread pool, and each of those tasks adds a
 * record to a shared synchronized list. Kind 5 then posts a kind 4 task to the host's handler,
 * which passes a copy of that list to a callback. Kind 1 drains a task queue in batches, kinds 0
 * and 2 forward a value to a callback or consumer, and any other kind reports an ok/msg map.
 */
package unnamed;

import android.graphics.Typeface;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class BackgroundTask implements Runnable {
    public final int kind;
    /**
     * Not final because kind 1 replaces it with each next queued Runnable, so a re-dispatch
     * resumes at the pending task.
     */
    public Object target;
    public final Object payload;

    public BackgroundTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                FontRequest fontRequest = (FontRequest) target;
                Typeface tf = (Typeface) payload;
                ((TypefaceCallback) fontRequest.callback).onTypefaceReady(tf);
                return;
            }
            case 1: {
                TaskQueue taskQueue = (TaskQueue) payload;
                QueueScheduler scheduler = taskQueue.scheduler;
                int batchSize = 0;
                // Runs tasks until the queue returns null. After 16 tasks it continues only while
                // the scheduler reports no dispatch is needed. For example, once the 16th task has
                // run and a 17th is fetched, batchSize is 16, so a true isDispatchNeeded ends the
                // loop with the 17th task held in target.
                do {
                    try {
                        ((Runnable) this.target).run();
                    } catch (Throwable e) {
                        // A failing task is logged and does not stop the batch.
                        Logger.handleException(LogLevel.DEFAULT, e);
                    }
                    Runnable runnable = taskQueue.nextTask();
                    if (runnable == null) return;
                    this.target = runnable;
                    batchSize++;
                } while (batchSize < 16 || !scheduler.isDispatchNeeded(taskQueue));
                // Yield after a batch and let the scheduler re-dispatch this task.
                scheduler.dispatch(taskQueue, this);
                return;
            }
            case 2: {
                Consumer consumer = (Consumer) target;
                consumer.accept(payload);
                return;
            }
            case 3: {
                String ip = (String) target;
                Socket s = new Socket();
                try {
                    // Connects with a 600 ms timeout. A refused or timed-out connection throws
                    // into the catch below, so that address is simply not recorded.
                    s.connect(new InetSocketAddress(ip, 9100), 600);
                    // Empty string when no name is known; a placeholder name is used then.
                    String model = PrinterHost.querySnmpName(ip);
                    HashMap<String,Object> d = new HashMap<String,Object>();
                    d.put("type", "ip"); d.put("id", ip + ":9100");
                    String label;
                    if (model.isEmpty()) label = "WiFi / LAN printer ";
                    else                 label = model + " \u00b7 ";
                    d.put("name", label + ip);
                    ((List) payload).add(d);
                } catch (Throwable ignored) {}
                // Runs on success and failure alike, so each probe releases its socket.
                try { s.close(); } catch (Throwable ignored2) {}
                return;
            }
            case 4: {
                try {
                    ((ResultCallback) target).onResult(new ArrayList<Object>((List) payload));
                } catch (Throwable ignored) {}
                return;
            }
            case 5: {
                final ResultCallback cb = (ResultCallback) target;
                final PrinterHost host = (PrinterHost) payload;
                // Synchronized because up to 48 pool threads add to it at the same time.
                final List<Object> found =
                        Collections.synchronizedList(new ArrayList<Object>());
                try {
                    // Step 1 — enumerate every UP, non-loopback IPv4 /24
                    // we have.
                    ArrayList<String> subnets = new ArrayList<String>();
                    Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
                    while (nis != null && nis.hasMoreElements()) {
                        NetworkInterface ni = nis.nextElement();
                        if (!ni.isUp() || ni.isLoopback()) continue;
                        Enumeration<InetAddress> addrs = ni.getInetAddresses();
                        while (addrs.hasMoreElements()) {
                            InetAddress a = addrs.nextElement();
                            if (!(a instanceof Inet4Address)) continue;
                            String ip = a.getHostAddress();
                            // Link-local addresses are skipped and never scanned.
                            if (ip.startsWith("169.254.")) continue;
                            String prefix = ip.substring(0, ip.lastIndexOf('.'));
                            if (!subnets.contains(prefix)) subnets.add(prefix);
                        }
                    }
                    // Step 2 — probe every host of each /24 on a pool of
                    // 48 threads, one Runnable per address, and wait at
                    // most 40 s for the pool to finish.
                    ExecutorService pool =
                            Executors.newFixedThreadPool(48);
                    for (String prefix : subnets) {
                        for (int i = 1; i < 255; i++) {
                            pool.execute(new BackgroundTask(3,
                                    prefix + "." + i, found));
                        }
                    }
                    pool.shutdown();
                    try { pool.awaitTermination(40, TimeUnit.SECONDS); }
                    catch (Throwable ignored) {}
                } catch (Throwable ignored) {}
                // Deliver the collected list through the host's handler.
                host.mainHandler.post(new BackgroundTask(4, cb, found));
                return;
            }
            default: {
                HashMap<String,Object> m = new HashMap<String,Object>();
                String err = (String) target;
                // A null target means success, giving ok true and an empty msg. Otherwise ok is
                // false and msg carries the string.
                m.put("ok", err == null); m.put("msg", err == null ? "" : err);
                try { ((ResultCallback) payload).onResult(m); } catch (Throwable ignored) {}
                return;
            }
        }
    }

    /**
     * Sets the same three fields as the first constructor, with the arguments in a different
     * order.
     */
    public BackgroundTask(Object payload, Object target, int kind, boolean flag) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }
}
