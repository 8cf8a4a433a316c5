// Stand-in for the SDK host's package helper: the host can't be had here.
package sdk.base;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
    /**
     * The version code of the installed package, 0 when it can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
