/* Stand-in for Firebase Auth: nobody is signed in here, and sign-in with a credential fails. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public Task<Object> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new Exception("no network to sign in with"));
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public void signOut() {
    }
}
