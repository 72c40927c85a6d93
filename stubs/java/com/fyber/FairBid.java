// Stand-in for the FairBid ad SDK, written from the calls this project makes; it does no network.
package com.fyber;

import android.app.Activity;
import android.util.Log;

import com.fyber.fairbid.ads.Placements;

public final class FairBid {
    private static String appId;

    private FairBid() {
    }

    public static void start(String appId, Activity activity) {
        FairBid.appId = appId;
        // A fresh start: no placement available, no banner shown.
        Placements.reset();
        Log.i("FairBid", "start " + appId);
    }
}
