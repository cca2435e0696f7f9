/*
 * Maps an android.util.Log priority to its LogLevel; an unknown priority gives DEFAULT.
 */
package unnamed;

public final class LevelMapper {
    public static LogLevel toLevel(int priority) {
        for (LogLevel level : LogLevel.values()) {
            if (level.priority == priority) return level;
        }
        return LogLevel.DEFAULT;
    }
}
