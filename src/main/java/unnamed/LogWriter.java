/*
 * Writes one message to a logger's sink, or to the Android log when the logger has none.
 */
package unnamed;

import android.util.Log;

public final class LogWriter {
    public static void write(LogOutput sink, LogLevel level, String message) {
        if (sink == null) Log.println(level.priority, "unnamed", message);
        else sink.write(level, message);
    }
}
