/*
 * Takes one value; kind 2 of BackgroundTask forwards its payload to it.
 */
package unnamed;

public interface Consumer {
    void accept(Object value);
}
