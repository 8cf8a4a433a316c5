// Stand-in for the SDK host's HTTP client: the host can't be had here.
package g.wrapper.baselib.ttnet;

/**
 * An HTTP answer with its body, read into T (null when there is none).
 */
public class dt<T> {
    private final Raw raw;
    private final T body;

    public dt(int status, T body) {
        this.raw = new Raw(status);
        this.body = body;
    }

    /** true for a 2xx answer */
    public boolean e() {
        return raw.status >= 200 && raw.status < 300;
    }

    public T f() {
        return body;
    }

    public Raw b() {
        return raw;
    }

    public static class Raw {
        private final int status;

        Raw(int status) {
            this.status = status;
        }

        /** the HTTP status */
        public int c() {
            return status;
        }
    }
}
