package uk.co.zalnovik.fireballUI;

import android.os.Build;

/**
 * Small helpers over the Android API.
 */
public class HelperAPIs {

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }
}
