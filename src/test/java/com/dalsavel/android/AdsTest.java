/*
 * Tests the ad flow against the FairBid and AppsFlyer test doubles, each of which logs its calls
 * under its own tag. adsSinceStart cuts the FairBid log down to the calls after the latest start,
 * so a test that restarts the activity sees only the new start's calls. The expected strings carry
 * the placement ids, which must match the activity's exactly.
 */
package com.dalsavel.android;

import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

import org.junit.Test;

import java.lang.reflect.Field;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdsTest extends GameTestBase {
    private static final String REWARD_WATCHED = "af_ads_watched {af_placement=REWARD_VIDEO}";

    /** What the ad SDK was asked since the activity last started it. */
    private static List<String> adsSinceStart() {
        List<String> ads = log("FairBid");
        // lastIndexOf picks the most recent start; with no start logged it would be -1 and subList
        // would throw.
        return ads.subList(ads.lastIndexOf("start YOUR_FAIRBID_APP_ID"), ads.size());
    }

    @Test
    public void startShowsTheBannerAndRequestsAnInterstitialUnlessAdsWereRemoved() throws Exception {
        assertTrue(adsSinceStart().contains("Banner show 210583"));
        assertTrue(adsSinceStart().contains("Interstitial request 210581"));

        // A save with removedAds written before the restart means the new start should skip the
        // banner and the interstitial but still request rewarded videos.
        FileWriter save = new FileWriter(new File(activity.getFilesDir(), "save.txt"));
        save.write("{\"removedAds\": true}");
        save.close();
        start();
        assertFalse(adsSinceStart().contains("Banner show 210583"));
        assertFalse(adsSinceStart().contains("Interstitial request 210581"));
        assertTrue(adsSinceStart().contains("Rewarded request 210582"));
    }

    @Test
    public void showInterstitialShowsARequestedOneOnce() {
        // A requested interstitial shows once; the second call finds none ready and returns false.
        assertTrue(activity.showInterstitial());
        assertFalse(activity.showInterstitial());
        assertTrue(log("AppsFlyer").contains("af_ads_watched {af_placement=INTERSTITIAL}"));
    }

    @Test
    public void aWatchedVideoReachesTheEngineOnTheNextFrame() throws Exception {
        activity.showVideoAd();
        assertTrue(log("AppsFlyer").contains(REWARD_WATCHED));
        // The reward result is queued for the game thread, so it is absent until the next frame
        // runs.
        assertFalse(engine().contains("native_onVideoAdFinished completed=true"));
        frame();
        assertTrue(engine().contains("native_onVideoAdFinished completed=true"));
    }

    @Test
    public void aVideoClosedBeforeItsEndGrantsNoReward() throws Exception {
        activity.showVideoAd();
        // Reads the static listener the Rewarded test double keeps and calls it as the SDK would
        // for a video closed before its end, with completion false.
        Field listener = Rewarded.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((RewardedListener) listener.get(null)).onCompletion("210582", false);
        frame();
        assertTrue(engine().contains("native_onVideoAdFinished completed=false"));
    }

    @Test
    public void withdrawingAdsHidesTheBannerAndStopsRequests() {
        // Withdrawing consent should end with these four calls in this order, after which
        // interstitials and rewarded videos neither show nor get logged.
        activity.setAdAuthorised(false);
        List<String> ads = adsSinceStart();
        assertEquals(ads.subList(ads.size() - 4, ads.size()).toString(), "[Banner hide 210583, Banner destroy 210583, "
                + "Interstitial stopRequesting 210581, Rewarded stopRequesting 210582]");
        assertFalse(activity.showInterstitial());
        activity.showVideoAd();
        assertFalse(log("AppsFlyer").contains(REWARD_WATCHED));
    }
}
