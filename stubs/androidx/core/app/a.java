/* Stand-in for AndroidX's ActivityCompat (obfuscated name a): permission request and rationale. */
package androidx.core.app;

import android.app.Activity;

public class a {

    /** requestPermissions; the result arrives in onRequestPermissionsResult */
    public static void j(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** shouldShowRequestPermissionRationale */
    public static boolean m(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
