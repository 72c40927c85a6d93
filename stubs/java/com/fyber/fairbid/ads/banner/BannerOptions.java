// Stand-in for the FairBid ad SDK, written from the calls this project makes; it does no network.
package com.fyber.fairbid.ads.banner;

import java.util.ArrayList;
import java.util.List;

public class BannerOptions {
    private final List<SupportedCreativeSizes> sizes = new ArrayList<SupportedCreativeSizes>();

    public BannerOptions withNetworkSize(SupportedCreativeSizes size) {
        sizes.add(size);
        return this;
    }
}
