/*
 * Reads the installed package's version name through PackageManager, as a single static helper.
 */
package ee.evrovik.enefit;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {

    /**
     * The versionName of the installed package, as the manifest gives it.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found yields empty text, so callers never need to catch.
            return "";
        }
    }
}
