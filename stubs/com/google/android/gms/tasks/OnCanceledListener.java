/* Stand-in for Google Play services tasks: OnCanceledListener. */
package com.google.android.gms.tasks;

public interface OnCanceledListener {

    void onCanceled();
}
