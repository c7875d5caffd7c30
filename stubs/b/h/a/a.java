/*
 * Stand-in for AndroidX's local broadcast manager (obfuscated name a): one instance per application;
 * a broadcast is delivered on the main thread to each receiver registered for its action.
 */
package b.h.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class a {

    private static final Map<Context, a> sInstances = new WeakHashMap<>();
    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> mReceivers = new ArrayList<>();
    private final List<IntentFilter> mFilters = new ArrayList<>();

    private a(Context appContext) {
        mAppContext = appContext;
    }

    /** getInstance */
    public static a b(Context context) {
        synchronized (sInstances) {
            Context app = context.getApplicationContext();
            a instance = sInstances.get(app);
            if (instance == null) {
                instance = new a(app);
                sInstances.put(app, instance);
            }
            return instance;
        }
    }

    /** registerReceiver */
    public synchronized void c(BroadcastReceiver receiver, IntentFilter filter) {
        mReceivers.add(receiver);
        mFilters.add(filter);
    }

    /** unregisterReceiver */
    public synchronized void e(BroadcastReceiver receiver) {
        int index;
        while ((index = mReceivers.indexOf(receiver)) >= 0) {
            mReceivers.remove(index);
            mFilters.remove(index);
        }
    }

    /** sendBroadcast: true when a receiver matched */
    public synchronized boolean d(final Intent intent) {
        boolean matched = false;
        for (int i = 0; i < mReceivers.size(); i++) {
            if (mFilters.get(i).hasAction(intent.getAction())) {
                final BroadcastReceiver receiver = mReceivers.get(i);
                mMainHandler.post(() -> receiver.onReceive(mAppContext, intent));
                matched = true;
            }
        }
        return matched;
    }
}
