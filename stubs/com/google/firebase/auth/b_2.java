/* Stand-in for Firebase Auth's AuthCredential (obfuscated name b_2). */
package com.google.firebase.auth;

public class b_2 {

    public final String mServerAuthCode;

    public b_2(String serverAuthCode) {
        mServerAuthCode = serverAuthCode;
    }
}
