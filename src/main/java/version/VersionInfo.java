/*
 * Looks up the app's own package info by its package name and returns its versionCode, a static
 * helper needing only a Context.
 */
package version;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionInfo {

    /** The manifest's versionCode, 0 if it cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
