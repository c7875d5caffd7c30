package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Small helpers over the Android API.
 */
public class HelperAPIs {

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /* {width, height} of the display in pixels */
    public static int[] getScreenSize(Activity aActivity) {
        DisplayMetrics metrics = aActivity.getResources().getDisplayMetrics();
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }
}
