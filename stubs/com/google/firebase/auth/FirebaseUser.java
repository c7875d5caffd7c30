/* Stand-in for Firebase Auth's FirebaseUser; no user exists here. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.List;

public interface FirebaseUser {

    List<? extends UserInfo> getProviderData();

    String getDisplayName();

    Task<Void> updateProfile(UserProfileChangeRequest request);

    String getUid();

    Task<Void> delete();
}
