/* Stand-in for Play Games' AchievementsClient (obfuscated name a): not signed in, so its calls fail. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class a {

    /** getAchievementsIntent */
    public Task<Intent> d() {
        return e_2.notSignedIn();
    }
}
