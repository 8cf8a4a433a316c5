// Stand-in for the SDK host's analytics helper: the host can't be had here.
package sdk.wrapper.common_business.applog_global;

public class AppLogHelper {
    /** The analytics app id that the host was given; whoever starts the host sets it. */
    public static volatile String aid = "";

    public static String getAid() {
        return aid;
    }
}
