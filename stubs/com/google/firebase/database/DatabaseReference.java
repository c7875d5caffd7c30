/*
 * Stand-in for the Firebase Realtime Database's DatabaseReference: a path, equal
 * to any reference with the same path. Nothing connects, so writes go nowhere and listeners never fire.
 */
package com.google.firebase.database;

import java.util.UUID;

public class DatabaseReference {

    private final String mPath;

    DatabaseReference(String path) {
        mPath = path;
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(mPath + "/" + child);
    }

    /** A child with a new unique key. */
    public DatabaseReference push() {
        return child(UUID.randomUUID().toString());
    }

    public String getKey() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
    }

    public void removeValue() {
    }

    public void addValueEventListener(ValueEventListener listener) {
    }

    public void removeEventListener(ValueEventListener listener) {
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).mPath.equals(mPath);
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }

    @Override
    public String toString() {
        return mPath;
    }
}
