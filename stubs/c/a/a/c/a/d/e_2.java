/* Stand-in for Play Core's task (obfuscated name e_2): a finished task whose listeners run on the main thread. */
package c.a.a.c.a.d;

import android.os.Handler;
import android.os.Looper;

public class e_2 {

    private final Object mResult;
    private final boolean mSuccessful;

    public e_2(Object result, boolean successful) {
        mResult = result;
        mSuccessful = successful;
    }

    /** addOnCompleteListener */
    public e_2 a(final a listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(this));
        return this;
    }

    /** isSuccessful */
    public boolean g() {
        return mSuccessful;
    }

    /** getResult */
    public Object e() {
        return mResult;
    }
}
