/*
 * Marks a source of items; it has no members.
 */
package unnamed;

public interface ItemSource {
}
