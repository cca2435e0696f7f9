/*
 * Type of ResumeGetAll's pending call; it has no members.
 */
package unnamed;

public interface PendingState {
}
