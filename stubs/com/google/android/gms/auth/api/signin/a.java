/* Stand-in for GoogleSignIn (obfuscated name a), as on a device with no Google account. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

public class a {

    /** getClient */
    public static c_2 a(Activity activity, GoogleSignInOptions options) {
        return new c_2();
    }

    /** getLastSignedInAccount: nobody has signed in */
    public static GoogleSignInAccount c(Context context) {
        return null;
    }

    /** getSignedInAccountFromIntent: the sign-in did not happen */
    public static Task<GoogleSignInAccount> d(Intent data) {
        return new Task<>(null, new com.google.android.gms.common.api.b_2("12501: sign-in cancelled"));
    }

    /** hasPermissions */
    public static boolean e(GoogleSignInAccount account, Scope[] scopes) {
        return false;
    }
}
