/* Stand-in for Play Games' AchievementsClient: not signed in, so its calls fail. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class AchievementsClient {

    public Task<Intent> getAchievementsIntent() {
        return Games.notSignedIn();
    }
}
