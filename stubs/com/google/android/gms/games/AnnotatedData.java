/* Stand-in for Play Games' AnnotatedData. */
package com.google.android.gms.games;

public class AnnotatedData<T> {

    private final T mData;

    public AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
