/*
 * Stand-in for Google Play services' Task: a task that is already finished, with a result or a
 * failure. Listeners are called on the main thread, as the real one calls them.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {

    private final T mResult;
    private final Exception mException;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (mException == null) {
            mMainHandler.post(() -> listener.onSuccess(mResult));
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (mException != null) {
            mMainHandler.post(() -> listener.onFailure(mException));
        }
        return this;
    }

    /** A finished task is never cancelled. */
    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        mMainHandler.post(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public T getResult() {
        if (mException != null) {
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(mException)) {
            throw type.cast(mException);
        }
        return getResult();
    }

    public Exception getException() {
        return mException;
    }
}
