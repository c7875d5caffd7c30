/* Stand-in for the Firebase Realtime Database's ServerValue under its obfuscated name n. */
package com.google.firebase.database;

import java.util.Map;

public class n {

    /** TIMESTAMP */
    public static final Map<String, String> a = ServerValue.TIMESTAMP;
}
