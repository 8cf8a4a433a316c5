// Stand-in for the SDK host's HTTP client: the host can't be had here.
package g.wrapper.baselib.ttnet;

/**
 * A request that is ready to go.
 */
public interface cw<T> {
    /**
     * Runs the request on a background thread and answers the callback there.
     */
    void a(cz<T> callback);
}
