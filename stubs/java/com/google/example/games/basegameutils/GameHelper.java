// Stand-in for the Play Games BaseGameUtils GameHelper: in memory, no network.
package com.google.example.games.basegameutils;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    private static final String TAG = "PlayGames";

    private final BaseGameActivity activity;
    private final GoogleApiClient client;
    private int maxAutoSignInAttempts = 3;
    private int autoSignInAttempts;
    private boolean connectOnStart = true;

    public GameHelper(BaseGameActivity activity, GoogleApiClient client) {
        this.activity = activity;
        this.client = client;
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public boolean isSignedIn() {
        return client.isConnected();
    }

    public void signOut() {
        Log.i(TAG, "signOut");
        client.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        Log.i(TAG, "beginUserInitiatedSignIn");
        signIn();
    }

    /**
     * Sign-in here always succeeds at once: connect, then onSignInSucceeded, synchronously. No
     * account picker is shown and onSignInFailed is never called.
     */
    private void signIn() {
        client.connect();
        activity.onSignInSucceeded();
    }

    public void setMaxAutoSignInAttempts(int max) {
        maxAutoSignInAttempts = max;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public void onStart() {
        if (!connectOnStart || autoSignInAttempts >= maxAutoSignInAttempts || isSignedIn()) {
            Log.i(TAG, "onStart: no auto sign-in (connectOnStart=" + connectOnStart + ", attempts="
                    + autoSignInAttempts + "/" + maxAutoSignInAttempts + ", signedIn=" + isSignedIn() + ")");
            return;
        }
        autoSignInAttempts++;
        Log.i(TAG, "onStart: auto sign-in attempt " + autoSignInAttempts + "/" + maxAutoSignInAttempts);
        signIn();
    }
}
