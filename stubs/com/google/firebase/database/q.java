/* Stand-in for the Firebase Realtime Database's ValueEventListener (obfuscated name q). */
package com.google.firebase.database;

public interface q {

    void onDataChange(b_2 snapshot);

    void onCancelled(c_2 error);
}
