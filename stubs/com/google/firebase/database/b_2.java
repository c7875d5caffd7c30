/* Stand-in for the Firebase Realtime Database's DataSnapshot (obfuscated name b_2). */
package com.google.firebase.database;

public interface b_2 {

    /** getChildren */
    Iterable<b_2> c();

    /** getChildrenCount */
    long d();

    /** getKey */
    String e();

    /** getValue */
    <T> T h(Class<T> type);
}
