/*
 * Reports a throwable that nothing else handles to the Android log.
 */
package unnamed;

import android.util.Log;

public final class Logger {
    public static void handleException(LogLevel level, Throwable e) {
        Log.println(level.priority, "unnamed", Log.getStackTraceString(e));
    }
}
