// Stand-in for the FairBid ad SDK, written from the calls this project makes; it does no network.
package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;

public final class Banner {
    private static final String KIND = "Banner";
    private static volatile BannerListener listener;

    private Banner() {
    }

    public static void setBannerListener(BannerListener bannerListener) {
        Placements.log(KIND, "setBannerListener", null);
        listener = bannerListener;
    }

    /**
     * The options are dropped, and onLoad and onShow fire at once, synchronously, where FairBid
     * loads asynchronously.
     */
    public static void show(String placement, BannerOptions options, Activity activity) {
        show(placement, activity);
    }

    public static void show(String placement, Activity activity) {
        Placements.log(KIND, "show", placement);
        BannerListener l = listener;
        if (l != null) {
            l.onLoad(placement);
            l.onShow(placement, new ImpressionData());
        }
    }

    public static void hide(String placement) {
        Placements.log(KIND, "hide", placement);
    }

    public static void destroy(String placement) {
        Placements.log(KIND, "destroy", placement);
    }
}
