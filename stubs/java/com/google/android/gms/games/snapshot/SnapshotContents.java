// Stand-in for the Play Games SDK snapshot contents: in memory, no network.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }

    public synchronized byte[] readFully() throws IOException {
        return data.clone();
    }

    public synchronized boolean writeBytes(byte[] bytes) {
        data = bytes == null ? new byte[0] : bytes.clone();
        return true;
    }
}
