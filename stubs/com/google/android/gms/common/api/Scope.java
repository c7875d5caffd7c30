/* Stand-in for Google Play services' sign-in scope. */
package com.google.android.gms.common.api;

public class Scope {

    public final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }
}
