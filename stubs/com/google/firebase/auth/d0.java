/* Stand-in for Firebase Auth's PlayGamesAuthProvider (obfuscated name d0). */
package com.google.firebase.auth;

public class d0 {

    /** getCredential */
    public static b_2 a(String serverAuthCode) {
        return new b_2(serverAuthCode);
    }
}
