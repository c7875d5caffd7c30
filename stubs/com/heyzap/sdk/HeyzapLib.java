/* Stand-in for the Heyzap social check-in SDK: plain; the game only uses it when the Heyzap app is installed. */
package com.heyzap.sdk;

import android.content.Context;

public class HeyzapLib {

    public static void setFlags(int flags) {
    }

    public static void load(Context context) {
    }

    public static void checkin(Context context) {
    }

    public static void checkin(Context context, String message) {
    }
}
