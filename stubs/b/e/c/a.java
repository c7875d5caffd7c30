/* Stand-in for AndroidX's ContextCompat (obfuscated name a): the permission check. */
package b.e.c;

import android.content.Context;
import android.os.Process;

public class a {

    /** checkSelfPermission: 0 granted, -1 denied */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
