/*
 * A logger that writes to sink; with no sink its lines go to the Android log.
 */
package unnamed;

public abstract class BaseLogger {
    public final LogOutput sink;

    public BaseLogger() {
        this(null);
    }

    public BaseLogger(LogOutput sink) {
        this.sink = sink;
    }

    public abstract void log(int priority, LogEvent logEvent);
}
