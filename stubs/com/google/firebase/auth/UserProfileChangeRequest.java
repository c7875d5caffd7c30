/* Stand-in for Firebase Auth's UserProfileChangeRequest and its builder. */
package com.google.firebase.auth;

/**
 * Carries only a display name, unlike Firebase's request, which can also carry a photo URI.
 */
public class UserProfileChangeRequest {

    public final String mDisplayName;

    private UserProfileChangeRequest(String displayName) {
        mDisplayName = displayName;
    }

    public static class Builder {
        private String mDisplayName;

        public Builder setDisplayName(String displayName) {
            mDisplayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(mDisplayName);
        }
    }
}
