/* Stand-in for GoogleSignInClient (obfuscated name c_2), as on a device with no Google account. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class c_2 {

    /** getSignInIntent: there is no sign-in screen here */
    public Intent x() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** signOut */
    public Task<Void> z() {
        return new Task<>(null, null);
    }

    /** silentSignIn: fails, no account */
    public Task<GoogleSignInAccount> A() {
        return new Task<>(null, new com.google.android.gms.common.api.b_2("4: sign-in required"));
    }
}
