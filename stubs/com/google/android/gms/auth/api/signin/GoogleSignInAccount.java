/* Stand-in for Google sign-in's account; no account exists on this device, so none is made. */
package com.google.android.gms.auth.api.signin;

public interface GoogleSignInAccount {

    /** getServerAuthCode */
    String b0();

    /** getId */
    String X();
}
