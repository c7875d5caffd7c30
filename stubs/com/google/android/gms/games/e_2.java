/* Stand-in for Play Games' entry class (obfuscated name e_2): its scope and client factories. */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class e_2 {

    /** SCOPE_GAMES_LITE */
    public static final Scope a = new Scope("https://www.googleapis.com/auth/games_lite");

    public static a a(Activity activity, GoogleSignInAccount account) {
        return new a();
    }

    public static j b(Activity activity, GoogleSignInAccount account) {
        return new j();
    }

    public static r c(Activity activity, GoogleSignInAccount account) {
        return new r();
    }

    public static s d(Activity activity, GoogleSignInAccount account) {
        return new s();
    }

    static <T> Task<T> notSignedIn() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
