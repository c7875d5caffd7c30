/*
 * Stand-in for the Firebase Realtime Database's DatabaseReference (obfuscated name e_2): a path, equal
 * to any reference with the same path. Nothing connects, so writes go nowhere and listeners never fire.
 */
package com.google.firebase.database;

import java.util.UUID;

public class e_2 {

    private final String mPath;

    e_2(String path) {
        mPath = path;
    }

    /** child */
    public e_2 l(String child) {
        return new e_2(mPath + "/" + child);
    }

    /** push: a child with a new unique key */
    public e_2 o() {
        return l(UUID.randomUUID().toString());
    }

    /** getKey */
    public String m() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    /** setValue */
    public void s(Object value) {
    }

    /** removeValue */
    public void p() {
    }

    /** addValueEventListener */
    public void c(q listener) {
    }

    /** removeEventListener */
    public void h(q listener) {
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof e_2 && ((e_2) other).mPath.equals(mPath);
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
