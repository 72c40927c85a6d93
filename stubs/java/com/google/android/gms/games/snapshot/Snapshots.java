// Stand-in for the Play Games SDK saved-games (snapshots) API: in memory, no network.
package com.google.android.gms.games.snapshot;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Map;

public class Snapshots {
    private static final String TAG = "PlayGames";
    private static final String CONFLICT_PREFIX = "conflict:";

    public static class OpenSnapshotResult {
        private final Status status;
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        OpenSnapshotResult(Status status, String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.status = status;
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Status getStatus() {
            return status;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }

    public static class CommitSnapshotResult {
        private final Status status;

        CommitSnapshotResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        if (!client.isConnected()) {
            Log.i(TAG, "open " + name + ": not connected");
            return failedOpen(Status.SIGN_IN_REQUIRED);
        }
        Map<String, byte[]> stored = client.getSnapshots();
        synchronized (client) {
            // A conflict comes only from makeConflict, and every open reports it until
            // resolveConflict clears it.
            byte[] other = client.getConflicts().get(name);
            if (other != null) {
                Log.i(TAG, "open " + name + ": conflict");
                byte[] mine = stored.get(name);
                // The conflict id is just the prefix plus the name, so it is readable and
                // reusable, where Play Games ids are opaque.
                return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(
                        new Status(Status.SNAPSHOT_CONFLICT), CONFLICT_PREFIX + name,
                        new Snapshot(name, mine), new Snapshot(name, other)));
            }
            byte[] data = stored.get(name);
            if (data == null) {
                if (!createIfNotFound) {
                    Log.i(TAG, "open " + name + ": not found");
                    return failedOpen(Status.SNAPSHOT_NOT_FOUND);
                }
                data = new byte[0];
                stored.put(name, data);
                Log.i(TAG, "open " + name + ": created");
            } else {
                Log.i(TAG, "open " + name + ": " + data.length + " bytes");
            }
            return openedResult(name, data);
        }
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        if (!client.isConnected()) {
            Log.i(TAG, "resolveConflict " + conflictId + ": not connected");
            return failedOpen(Status.SIGN_IN_REQUIRED);
        }
        String name = conflictId != null && conflictId.startsWith(CONFLICT_PREFIX)
                ? conflictId.substring(CONFLICT_PREFIX.length()) : null;
        synchronized (client) {
            if (name == null || client.getConflicts().remove(name) == null) {
                Log.i(TAG, "resolveConflict " + conflictId + ": unknown conflict");
                return failedOpen(Status.INTERNAL_ERROR);
            }
            // The chosen snapshot's bytes are stored at once with no further check, and a
            // resolution never leads to another conflict.
            byte[] data = read(snapshot);
            client.getSnapshots().put(name, data);
            Log.i(TAG, "resolveConflict " + conflictId + ": kept " + data.length + " bytes");
            return openedResult(name, data);
        }
    }

    /**
     * This writes at once, and the metadata change is only logged, whereas Play Games saves its
     * description with the snapshot.
     */
    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        if (!client.isConnected()) {
            Log.i(TAG, "commitAndClose " + snapshot.getName() + ": not connected");
            return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(new Status(Status.SIGN_IN_REQUIRED)));
        }
        byte[] data = read(snapshot);
        synchronized (client) {
            client.getSnapshots().put(snapshot.getName(), data);
        }
        Log.i(TAG, "commitAndClose " + snapshot.getName() + ": " + data.length + " bytes, "
                + (change == null ? null : change.getDescription()));
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(new Status(Status.SUCCESS)));
    }

    // Test hook: the next open of this name reports a conflict with otherVersion.
    public void makeConflict(GoogleApiClient client, String name, byte[] otherVersion) {
        Log.i(TAG, "makeConflict " + name);
        synchronized (client) {
            client.getConflicts().put(name, otherVersion == null ? new byte[0] : otherVersion.clone());
        }
    }

    private static PendingResult<OpenSnapshotResult> failedOpen(int code) {
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(code), null, null, null));
    }

    private static PendingResult<OpenSnapshotResult> openedResult(String name, byte[] data) {
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(
                new Status(Status.SUCCESS), null, new Snapshot(name, data), null));
    }

    private static byte[] read(Snapshot snapshot) {
        try {
            return snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
