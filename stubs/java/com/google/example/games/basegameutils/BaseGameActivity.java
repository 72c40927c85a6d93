// Stand-in for the Play Games BaseGameUtils BaseGameActivity: in memory, no network.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity {
    public static final int CLIENT_GAMES = 1;

    private GameHelper gameHelper;
    private int requestedClients = CLIENT_GAMES;

    /**
     * The value is stored but never read here, so the client is always built the same way, whereas
     * BaseGameUtils picks APIs by it.
     */
    protected void setRequestedClients(int requestedClients) {
        this.requestedClients = requestedClients;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameHelper = new GameHelper(this, new GoogleApiClient(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        gameHelper.onStart();
    }

    public GameHelper getGameHelper() {
        return gameHelper;
    }

    protected GoogleApiClient getApiClient() {
        return gameHelper.getApiClient();
    }

    protected boolean isSignedIn() {
        return gameHelper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        gameHelper.beginUserInitiatedSignIn();
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();
}
