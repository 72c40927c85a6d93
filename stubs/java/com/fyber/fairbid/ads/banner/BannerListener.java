// Stand-in for the FairBid ad SDK, written from the calls this project makes; it does no network.
package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.ImpressionData;

public interface BannerListener {
    void onClick(String placement);

    void onRequestStart(String placement);

    void onLoad(String placement);

    void onShow(String placement, ImpressionData impressionData);

    void onError(String placement, BannerError error);
}
