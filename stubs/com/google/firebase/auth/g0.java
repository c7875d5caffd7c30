/* Stand-in for Firebase Auth's UserProfileChangeRequest (obfuscated name g0) and its builder (a). */
package com.google.firebase.auth;

public class g0 {

    public final String mDisplayName;

    private g0(String displayName) {
        mDisplayName = displayName;
    }

    public static class a {
        private String mDisplayName;

        /** setDisplayName */
        public a b(String displayName) {
            mDisplayName = displayName;
            return this;
        }

        /** build */
        public g0 a() {
            return new g0(mDisplayName);
        }
    }
}
