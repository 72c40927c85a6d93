// Stand-in for the FairBid ad SDK, written from the calls this project makes; it does no network.
package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.rewarded.RewardedListener;

public final class Rewarded {
    private static final String KIND = "Rewarded";
    private static volatile RewardedListener listener;

    private Rewarded() {
    }

    public static void setRewardedListener(RewardedListener rewardedListener) {
        Placements.log(KIND, "setRewardedListener", null);
        listener = rewardedListener;
    }

    /**
     * Requests succeed at once, synchronously, where FairBid fetches asynchronously and may report
     * onUnavailable.
     */
    public static void request(String placement) {
        Placements.log(KIND, "request", placement);
        Placements.setAvailable(KIND, placement, true);
        RewardedListener l = listener;
        if (l != null) {
            l.onRequestStart(placement);
            l.onAvailable(placement);
        }
    }

    public static boolean isAvailable(String placement) {
        return Placements.isAvailable(KIND, placement);
    }

    // The ad is used up before the callbacks, so a request made from onCompletion stands.
    public static void show(String placement, Activity activity) {
        Placements.log(KIND, "show", placement);
        boolean shown = Placements.take(KIND, placement);
        if (!shown) {
            Placements.log(KIND, "showFailure", placement);
        }
        RewardedListener l = listener;
        if (l == null) {
            return;
        }
        // This always rewards and hides at once, where FairBid rewards only after the user watches
        // the ad.
        if (shown) {
            l.onShow(placement, new ImpressionData());
            l.onCompletion(placement, true);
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
