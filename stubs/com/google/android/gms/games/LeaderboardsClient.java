/* Stand-in for Play Games' LeaderboardsClient: not signed in, so its calls fail. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {

    public Task<Intent> getAllLeaderboardsIntent() {
        return Games.notSignedIn();
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Games.notSignedIn();
    }
}
