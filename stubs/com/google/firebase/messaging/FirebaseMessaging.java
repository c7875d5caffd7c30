/* Stand-in for Firebase Cloud Messaging: the token is made on the device, once per run. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();
    private final String mToken = UUID.randomUUID().toString();

    /** getInstance */
    public static FirebaseMessaging f() {
        return sInstance;
    }

    /** getToken */
    public Task<String> i() {
        return Tasks.forResult(mToken);
    }
}
