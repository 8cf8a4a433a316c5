// Stand-in for the SDK host's HTTP client: the host can't be had here.
package g.wrapper.baselib.ttnet;

/**
 * A request's timeouts in ms: c to connect, d to read, e to write.
 */
public class go {
    public long c;
    public long d;
    public long e;
}
