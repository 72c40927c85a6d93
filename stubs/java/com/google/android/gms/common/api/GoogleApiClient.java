// Stand-in for the Google Play services API client (Play Games SDK): in memory, no network.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {
    private static final String TAG = "PlayGames";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private volatile boolean connected;

    // The in-memory "account" kept by the Games stand-ins
    private final Set<String> achievements = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final Map<String, Long> scores = Collections.synchronizedMap(new HashMap<String, Long>());
    private final Map<String, byte[]> snapshots = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private final Map<String, byte[]> conflicts = Collections.synchronizedMap(new HashMap<String, byte[]>());

    /**
     * The context is ignored and no API or account is set up, where Play services clients are
     * built through GoogleApiClient.Builder.
     */
    public GoogleApiClient(Context context) {
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        Log.i(TAG, "registerConnectionCallbacks connected=" + connected);
        synchronized (callbacks) {
            callbacks.add(callback);
        }
        if (connected) {
            callback.onConnected(null);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * This connects at once and calls onConnected synchronously, with no sign-in and no failure,
     * where Play services connects asynchronously.
     */
    public void connect() {
        if (connected) {
            Log.i(TAG, "connect: already connected");
            return;
        }
        Log.i(TAG, "connect");
        connected = true;
        List<ConnectionCallbacks> copy;
        synchronized (callbacks) {
            copy = new ArrayList<ConnectionCallbacks>(callbacks);
        }
        for (ConnectionCallbacks c : copy) {
            c.onConnected(null);
        }
    }

    public void disconnect() {
        Log.i(TAG, "disconnect");
        connected = false;
    }

    public Set<String> getAchievements() {
        return achievements;
    }

    public Map<String, Long> getScores() {
        return scores;
    }

    public Map<String, byte[]> getSnapshots() {
        return snapshots;
    }

    public Map<String, byte[]> getConflicts() {
        return conflicts;
    }
}
