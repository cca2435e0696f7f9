/*
 * A function of one argument.
 */
package unnamed;

public interface pg {
    Object h(Object argument);
}
