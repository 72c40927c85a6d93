// Stand-in for the FairBid ad SDK, written from the calls this project makes; it does no network.
package com.fyber.fairbid.ads;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

// Not part of the SDK: shared state of the stand-in. Public only so FairBid.start can reset it.
public final class Placements {
    private static final Set<String> available = new HashSet<String>();

    private Placements() {
    }

    public static synchronized void reset() {
        available.clear();
    }

    // Logs "<kind> <action> <placement>", or "<kind> <action>" when there is no placement.
    static void log(String kind, String action, String placement) {
        Log.i("FairBid", kind + " " + action + (placement == null ? "" : " " + placement));
    }

    static synchronized void setAvailable(String kind, String placement, boolean value) {
        if (value) {
            available.add(kind + " " + placement);
        } else {
            available.remove(kind + " " + placement);
        }
    }

    static synchronized boolean isAvailable(String kind, String placement) {
        return available.contains(kind + " " + placement);
    }

    // Uses the ad up; returns whether there was one to show.
    static synchronized boolean take(String kind, String placement) {
        return available.remove(kind + " " + placement);
    }
}
