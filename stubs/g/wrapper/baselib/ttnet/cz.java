// Stand-in for the SDK host's HTTP client: the host can't be had here.
package g.wrapper.baselib.ttnet;

/**
 * The answer to a {@link cw}: any HTTP answer, or the I/O failure that kept it from coming.
 */
public interface cz<T> {
    void a(cw<T> call, dt<T> response);

    void a(cw<T> call, Throwable t);
}
