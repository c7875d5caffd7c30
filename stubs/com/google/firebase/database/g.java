/* Stand-in for the Firebase Realtime Database (obfuscated name g): plain, as a device that never connects. */
package com.google.firebase.database;

public class g {

    private static final g sInstance = new g();

    /** getInstance */
    public static g b() {
        return sInstance;
    }

    /** getReference */
    public e_2 e() {
        return new e_2("");
    }

    /** getReference(path) */
    public e_2 f(String path) {
        return new e_2(path);
    }
}
