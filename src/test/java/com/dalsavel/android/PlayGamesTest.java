/*
 * Tests Play Games sign-in, achievements, leaderboards and scores against the test API client,
 * which records unlocked achievement ids and submitted scores. The activity starts signed in, and
 * toggleGoogleApiConnection signs out when connected and signs in when not.
 */
package com.dalsavel.android;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayGamesTest extends GameTestBase {
    private GoogleApiClient client() {
        return activity.getGameHelper().getApiClient();
    }

    @Test
    public void anAchievementEarnedSignedOutIsUnlockedAtSignIn() {
        assertTrue(activity.isGoogleApiConnected());
        activity.toggleGoogleApiConnection();
        // Unlocked while signed out, the achievement is kept and sent at sign-in, mapped from the
        // game's name to its Play Games id.
        activity.unlockAchievement("achievement_first_jump");
        assertTrue(client().getAchievements().isEmpty());

        activity.signIn();
        assertEquals("[achievement_first_jump_id]", client().getAchievements().toString());
    }

    @Test
    public void aScoreSignedInIsSubmittedAndAnUnknownIdIsLogged() {
        activity.submitScore("leaderboard_best_score", 42);
        // An unknown leaderboard name is not submitted; it logs an error naming the call and its
        // arguments.
        activity.submitScore("no_such_leaderboard", 7);
        assertEquals("{leaderboard_best_score_id=42}", client().getScores().toString());
        assertTrue(log("DalsavelActivity").get(log("DalsavelActivity").size() - 1)
                .startsWith("ERROR in submitScore(no_such_leaderboard, 7)"));
    }

    @Test
    public void signingOutKeepsTheNextStartFromSigningIn() throws Exception {
        activity.toggleGoogleApiConnection();
        assertFalse(activity.isGoogleApiConnected());
        // Signing out must persist, so the restart stays signed out until the game signs in again.
        start();
        assertFalse(activity.isGoogleApiConnected());
        activity.toggleGoogleApiConnection();
        assertTrue(activity.isGoogleApiConnected());
    }

    @Test
    public void achievementsAndLeaderboardsShowWhenSignedInAndAskForSignInWhenNot() {
        shadowOf(activity).clearNextStartedActivities();
        activity.onShowAchievementsRequested();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());

        activity.toggleGoogleApiConnection();
        // Signed out, asking for leaderboards starts no activity but signs in, so the second
        // request shows them.
        activity.onShowLeaderboardsRequested();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isGoogleApiConnected());
        activity.onShowLeaderboardsRequested();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
