/*
 * Receives the result of a BackgroundTask: the scan's printer list or an {ok, msg} map.
 */
package unnamed;

public interface ResultCallback {
    void onResult(Object result);
}
