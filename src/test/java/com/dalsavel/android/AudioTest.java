/*
 * Tests the activity's sound and music calls by reading the sound pool and player map inside its
 * private audioManager field through GameTestBase.field. Sounds and music tracks are addressed by
 * the integer id given when they are loaded or prepared.
 */
package com.dalsavel.android;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseArray;

import com.ketchapp.donttouchthespikes.R;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioTest extends GameTestBase {
    @Test
    public void aLoadedSoundPlaysAndAnUnknownNameIsRefused() throws Exception {
        activity.loadSound(1, "music.ogg");
        // nothing.ogg has no raw resource, so loading id 2 only logs, and playing it must not stop
        // id 1 from playing.
        activity.loadSound(2, "nothing.ogg");
        activity.playSound(2);
        activity.playSound(1);
        SoundPool pool = field(field(activity, "audioManager"), "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.music));
        assertTrue(log("DalsavelAudioManager").contains("loadSound: no raw resource for nothing.ogg"));
    }

    @Test
    public void musicPlaysPausesUnpausesAndStopsAndFollowsTheActivity() throws Exception {
        SparseArray<MediaPlayer> players = field(field(activity, "audioManager"), "players");
        activity.audioPrepare(0, "music.ogg");
        MediaPlayer music = players.get(0);
        activity.audioStart(0);
        assertTrue(music.isPlaying());
        activity.audioPause(0);
        assertFalse(music.isPlaying());
        activity.audioUnpause(0);
        assertTrue(music.isPlaying());

        // Pausing the activity pauses the playing music; after resume it plays again only once the
        // window regains focus.
        controller.pause();
        assertFalse(music.isPlaying());
        controller.resume();
        activity.onWindowFocusChanged(true);
        assertTrue(music.isPlaying());

        // Music the game paused itself stays paused across an activity pause and resume.
        activity.audioPause(0);
        controller.pause().resume();
        activity.onWindowFocusChanged(true);
        assertFalse(music.isPlaying());

        activity.audioStop(0);
        // Stopping is expected to release the player and remove it from the map.
        assertNull(players.get(0));
    }
}
