// Stand-in for the Play Games SDK achievements API: in memory, no network.
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements {
    private static final String TAG = "PlayGames";

    public void unlock(GoogleApiClient client, String id) {
        if (!client.isConnected()) {
            Log.i(TAG, "unlock ignored, not connected: " + id);
            return;
        }
        Log.i(TAG, "unlock " + id);
        client.getAchievements().add(id);
    }

    /**
     * The client is ignored here, and the intent is built from the action alone.
     */
    public Intent getAchievementsIntent(GoogleApiClient client) {
        Log.i(TAG, "getAchievementsIntent");
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
