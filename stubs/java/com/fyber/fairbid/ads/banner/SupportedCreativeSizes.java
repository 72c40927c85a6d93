// Stand-in for the FairBid ad SDK, written from the calls this project makes; it does no network.
package com.fyber.fairbid.ads.banner;

public enum SupportedCreativeSizes {
    ADMOB_LEADERBOARD,
    FACEBOOK_BANNER_HEIGHT_90
}
