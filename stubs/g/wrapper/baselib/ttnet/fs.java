// Stand-in for the SDK host's HTTP client: the host can't be had here.
package g.wrapper.baselib.ttnet;

import java.io.IOException;
import java.io.InputStream;

/**
 * A streamed body.
 */
public interface fs {
    InputStream a_() throws IOException;
}
