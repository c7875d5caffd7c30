/* Stand-in for Play Games' LeaderboardsClient (obfuscated name j): not signed in, so its calls fail. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class j {

    /** getAllLeaderboardsIntent */
    public Task<Intent> a() {
        return e_2.notSignedIn();
    }

    /** getLeaderboardIntent */
    public Task<Intent> c(String leaderboardId) {
        return e_2.notSignedIn();
    }
}
