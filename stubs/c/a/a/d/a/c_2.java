/*
 * Stand-in for the Play licensing library's licence checker (obfuscated name c_2). There is no licence
 * server here: every check is refused as not licensed (561), answered on the main thread as the real
 * checker answers later, and never allowed.
 */
package c.a.a.d.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class c_2 {

    private static final int NOT_LICENSED = 561;

    public c_2(Context context, k policy, String publicKey) {
    }

    /** checkAccess */
    public void f(final d_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(NOT_LICENSED));
    }

    /** followLastLicensingUrl: there is no store page to open here */
    public void i(Context context) {
    }

    /** onDestroy */
    public void n() {
    }
}
