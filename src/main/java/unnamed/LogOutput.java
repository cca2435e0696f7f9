/*
 * Where a logger's lines go; handed in by whoever creates the logger.
 */
package unnamed;

public interface LogOutput {
    void write(LogLevel level, String message);
}
