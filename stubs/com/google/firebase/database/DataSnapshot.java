/* Stand-in for the Firebase Realtime Database's DataSnapshot. */
package com.google.firebase.database;

public interface DataSnapshot {

    Iterable<DataSnapshot> getChildren();

    long getChildrenCount();

    String getKey();

    <T> T getValue(Class<T> type);
}
