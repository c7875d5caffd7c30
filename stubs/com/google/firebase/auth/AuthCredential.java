/* Stand-in for Firebase Auth's AuthCredential. */
package com.google.firebase.auth;

public class AuthCredential {

    public final String mServerAuthCode;

    public AuthCredential(String serverAuthCode) {
        mServerAuthCode = serverAuthCode;
    }
}
