// Stand-in for the Play Games SDK leaderboards API: in memory, no network.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Leaderboards {
    private static final String TAG = "PlayGames";

    /**
     * This keeps the last score, even a lower one, where Play Games keeps the best.
     */
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (!client.isConnected()) {
            Log.i(TAG, "submitScore ignored, not connected: " + leaderboardId + " " + score);
            return;
        }
        Log.i(TAG, "submitScore " + leaderboardId + " " + score);
        client.getScores().put(leaderboardId, score);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        Log.i(TAG, "getAllLeaderboardsIntent");
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }
}
