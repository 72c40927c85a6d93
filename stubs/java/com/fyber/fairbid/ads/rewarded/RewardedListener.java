// Stand-in for the FairBid ad SDK, written from the calls this project makes; it does no network.
package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.ImpressionData;

public interface RewardedListener {
    void onAvailable(String placement);

    void onUnavailable(String placement);

    void onRequestStart(String placement);

    void onShow(String placement, ImpressionData impressionData);

    void onShowFailure(String placement, ImpressionData impressionData);

    void onCompletion(String placement, boolean userRewarded);

    void onClick(String placement);

    void onHide(String placement);
}
