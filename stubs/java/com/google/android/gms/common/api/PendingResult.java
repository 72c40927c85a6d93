// Stand-in for the Google Play services PendingResult (Play Games SDK): in memory, no network.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
