/* Stand-in for Google sign-in's options and their builder (obfuscated nested name a). */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {

    /** DEFAULT_GAMES_SIGN_IN */
    public static final GoogleSignInOptions g = new GoogleSignInOptions(new ArrayList<>(), null);

    private final List<Scope> mScopes;
    private final String mServerClientId;

    private GoogleSignInOptions(List<Scope> scopes, String serverClientId) {
        mScopes = scopes;
        mServerClientId = serverClientId;
    }

    /** getScopeArray */
    public Scope[] V() {
        return mScopes.toArray(new Scope[0]);
    }

    /** Builder */
    public static class a {
        private final List<Scope> mScopes;
        private String mServerClientId;

        public a(GoogleSignInOptions options) {
            mScopes = new ArrayList<>(options.mScopes);
            mServerClientId = options.mServerClientId;
        }

        /** requestScopes */
        public a d(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        /** requestServerAuthCode */
        public a e(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        /** build */
        public GoogleSignInOptions a() {
            return new GoogleSignInOptions(mScopes, mServerClientId);
        }
    }
}
