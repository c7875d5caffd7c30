/* Stand-in for Firebase Auth's FirebaseUser (obfuscated name p); no user exists here. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.List;

public interface p {

    /** getProviderData */
    List<? extends f0> V();

    /** getDisplayName */
    String b();

    /** updateProfile */
    Task<Void> Y(g0 request);

    /** getUid */
    String q();

    /** delete */
    Task<Void> T();
}
