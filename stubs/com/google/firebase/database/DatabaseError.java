/* Stand-in for the Firebase Realtime Database's DatabaseError. */
package com.google.firebase.database;

public interface DatabaseError {

    int PERMISSION_DENIED = -3;

    int DISCONNECTED = -4;

    int getCode();

    Exception toException();
}
