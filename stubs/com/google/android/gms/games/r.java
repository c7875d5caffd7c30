/* Stand-in for Play Games' PlayersClient (obfuscated name r): not signed in, so its calls fail. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class r {

    /** loadPlayer */
    public Task<b_2<k>> b(String playerId) {
        return e_2.notSignedIn();
    }

    /** getPlayerSearchIntent */
    public Task<Intent> f() {
        return e_2.notSignedIn();
    }

    /** getCurrentPlayer */
    public Task<b_2<k>> g(boolean forceReload) {
        return e_2.notSignedIn();
    }
}
