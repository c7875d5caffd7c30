/* Stand-in for AndroidX's fragment activity (obfuscated name e_2): the Activity base of the chain. */
package b.f.a;

import android.app.Activity;

public class e_2 extends Activity {
}
