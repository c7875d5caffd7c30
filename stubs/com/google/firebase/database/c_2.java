/* Stand-in for the Firebase Realtime Database's DatabaseError (obfuscated name c_2). */
package com.google.firebase.database;

public interface c_2 {

    /** getCode */
    int f();

    /** toException */
    Exception g();
}
