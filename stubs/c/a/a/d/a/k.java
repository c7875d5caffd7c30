/* Stand-in for the Play licensing library's server-managed policy (obfuscated name k); the refusing checker never reads it. */
package c.a.a.d.a;

import android.content.Context;

public class k {

    public k(Context context, a obfuscator) {
    }
}
