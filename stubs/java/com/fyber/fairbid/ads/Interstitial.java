// Stand-in for the FairBid ad SDK, written from the calls this project makes; it does no network.
package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

public final class Interstitial {
    private static final String KIND = "Interstitial";
    private static volatile InterstitialListener listener;

    private Interstitial() {
    }

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        Placements.log(KIND, "setInterstitialListener", null);
        listener = interstitialListener;
    }

    /**
     * Every request succeeds at once, firing onRequestStart and onAvailable synchronously, where
     * FairBid fetches asynchronously and may report onUnavailable.
     */
    public static void request(String placement) {
        Placements.log(KIND, "request", placement);
        Placements.setAvailable(KIND, placement, true);
        InterstitialListener l = listener;
        if (l != null) {
            l.onRequestStart(placement);
            l.onAvailable(placement);
        }
    }

    public static boolean isAvailable(String placement) {
        return Placements.isAvailable(KIND, placement);
    }

    public static void show(String placement, Activity activity) {
        Placements.log(KIND, "show", placement);
        boolean shown = Placements.take(KIND, placement);
        if (!shown) {
            Placements.log(KIND, "showFailure", placement);
        }
        InterstitialListener l = listener;
        if (l == null) {
            return;
        }
        // onHide follows onShow at once, with no ad displayed.
        if (shown) {
            l.onShow(placement, new ImpressionData());
            l.onHide(placement);
        } else {
            l.onShowFailure(placement, new ImpressionData());
        }
    }

    public static void stopRequesting(String placement) {
        Placements.log(KIND, "stopRequesting", placement);
        Placements.setAvailable(KIND, placement, false);
    }
}
