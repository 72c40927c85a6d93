// Stand-in for the FairBid ad SDK, written from the calls this project makes; it does no network.
package com.fyber.fairbid.ads.interstitial;

import com.fyber.fairbid.ads.ImpressionData;

public interface InterstitialListener {
    void onAvailable(String placement);

    void onUnavailable(String placement);

    void onRequestStart(String placement);

    void onShow(String placement, ImpressionData impressionData);

    void onShowFailure(String placement, ImpressionData impressionData);

    void onClick(String placement);

    void onHide(String placement);
}
