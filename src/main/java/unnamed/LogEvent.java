/*
 * One event to log.
 */
package unnamed;

public record LogEvent(String message) {
}
