/* Stand-in for Play Games' AnnotatedData (obfuscated name b_2). */
package com.google.android.gms.games;

public class b_2<T> {

    private final T mData;

    public b_2(T data) {
        mData = data;
    }

    /** get */
    public T a() {
        return mData;
    }
}
