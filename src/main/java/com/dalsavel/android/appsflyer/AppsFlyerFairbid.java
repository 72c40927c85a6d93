/*
 * Adapts FairBid ad callbacks into AppsFlyer analytics. Each listener reports an af_ads_watched
 * event whose af_placement value names the ad format, and leaves its other callbacks empty.
 * Rewarded ads report on completion, while banners and interstitials report each time they show.
 * Each listener keeps the Context it was built with and passes it to trackEvent, and none forwards
 * the FairBid placement id.
 */
package com.dalsavel.android.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerFairbid {
    /**
     * Listens to FairBid rewarded ads; only onCompletion does anything, while availability,
     * request, show, click and hide callbacks send nothing.
     */
    public static class RewardListener implements RewardedListener {
        private final Context context;

        public RewardListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAvailable(String placement) {

        }

        @Override
        public void onUnavailable(String placement) {

        }

        @Override
        public void onRequestStart(String placement) {

        }

        @Override
        public void onShow(String placement, ImpressionData impressionData) {

        }

        @Override
        public void onShowFailure(String placement, ImpressionData impressionData) {

        }

        /**
         * Reported on every completion whatever finished is; the placement id is not passed on.
         */
        @Override
        public void onCompletion(String placement, boolean finished) {
            // A fresh map per event; the format is a fixed string, so every rewarded completion
            // reports the same values.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_placement", "REWARD_VIDEO");
            AppsFlyerLib.getInstance().trackEvent(context, "af_ads_watched", eventValue);
        }

        @Override
        public void onClick(String placement) {

        }

        @Override
        public void onHide(String placement) {

        }
    }

    /**
     * Named like the FairBid interface it implements, so that interface is written with its full
     * package to tell the two apart.
     */
    public static class BannerListener implements com.fyber.fairbid.ads.banner.BannerListener {
        private final Context context;

        public BannerListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(String placement) {

        }

        @Override
        public void onRequestStart(String placement) {

        }

        @Override
        public void onLoad(String placement) {

        }

        @Override
        public void onShow(String placement, ImpressionData impressionData) {
            // Fires on every banner show, so a banner shown several times reports one event each
            // time.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_placement", "BANNER");
            AppsFlyerLib.getInstance().trackEvent(context, "af_ads_watched", eventValue);
        }

        @Override
        public void onError(String placement, BannerError bannerError) {

        }
    }

    /**
     * Only onShow reports; a failed show, click or hide sends nothing.
     */
    public static class InterListener implements InterstitialListener {
        private final Context context;

        public InterListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAvailable(String placement) {

        }

        @Override
        public void onUnavailable(String placement) {

        }

        @Override
        public void onRequestStart(String placement) {

        }

        @Override
        public void onShow(String placement, ImpressionData impressionData) {
            // Same event name as the other formats; only the af_placement value separates
            // interstitials in the analytics.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_placement", "INTERSTITIAL");
            AppsFlyerLib.getInstance().trackEvent(context, "af_ads_watched", eventValue);
        }

        @Override
        public void onShowFailure(String placement, ImpressionData impressionData) {

        }

        @Override
        public void onClick(String placement) {

        }

        @Override
        public void onHide(String placement) {

        }
    }
}
