/*
 * A request for a typeface; kind 0 of BackgroundTask hands the loaded typeface to its callback.
 */
package unnamed;

public final class FontRequest {
    /** A TypefaceCallback, handed in by whoever makes the request. */
    public final Object callback;

    public FontRequest(Object callback) {
        this.callback = callback;
    }
}
