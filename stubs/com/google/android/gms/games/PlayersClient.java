/* Stand-in for Play Games' PlayersClient: not signed in, so its calls fail. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class PlayersClient {

    public Task<AnnotatedData<Player>> loadPlayer(String playerId) {
        return Games.notSignedIn();
    }

    public Task<Intent> getPlayerSearchIntent() {
        return Games.notSignedIn();
    }

    public Task<AnnotatedData<Player>> getCurrentPlayer(boolean forceReload) {
        return Games.notSignedIn();
    }
}
