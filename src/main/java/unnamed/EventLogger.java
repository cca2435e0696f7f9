/*
 * Maps each numeric priority to a level and writes the event's message to the inherited sink.
 */
package unnamed;

public class EventLogger extends BaseLogger {
    public EventLogger() {}

    @Override
    public void log(int priority, LogEvent logEvent) {
        LogWriter.write(sink, LevelMapper.toLevel(priority), logEvent.message());
    }

    public EventLogger(LogOutput output) {
        super(output);
    }
}
