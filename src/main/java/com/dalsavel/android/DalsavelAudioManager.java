/*
 * Plays short sound effects from a single SoundPool keyed by game slot, and music from one
 * MediaPlayer per channel, both loaded from raw resources looked up by file name. Music pauses are
 * tracked in two sets: channels the game paused and channels paused because the activity lost
 * resume state or window focus. The activity must forward onResume, onPause and onFocusChanged,
 * because music restarts by itself only when both flags say the activity is in front. A channel
 * needs audioPrepare before audioStart, and audioStop releases its player, so it must be prepared
 * again.
 */
package com.dalsavel.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sound effects (one SoundPool) and music channels (one MediaPlayer per channel) for the game.
 * Calls may come from the game thread and from the UI thread, so public methods are synchronized.
 */
public class DalsavelAudioManager {
    private static final String TAG = "DalsavelAudioManager";

    /**
     * Caps how many effects the pool plays at the same time.
     */
    private static final int MAX_STREAMS = 4;

    private final Context context;

    private final SoundPool soundPool;
    // Game sound slot -> SoundPool sound id
    private final SparseIntArray soundIds = new SparseIntArray();
    /**
     * Used for both the left and right channel when an effect starts; changing it does not touch
     * effects already playing.
     */
    private float volume = 1.0f;

    // Music channel -> player
    private final SparseArray<MediaPlayer> players = new SparseArray<MediaPlayer>();
    // Channels paused by the game through audioPause
    private final Set<Integer> gamePaused = new HashSet<Integer>();
    // Channels paused because the activity left the front
    private final Set<Integer> lifecyclePaused = new HashSet<Integer>();

    /**
     * Set by onResume and onPause; together with hasFocus it decides isInFront, which gates every
     * automatic music restart.
     */
    private boolean resumed = false;
    private boolean hasFocus = false;

    /**
     * The pool is built once here and lives as long as this object; effects use game-usage
     * attributes.
     */
    public DalsavelAudioManager(Context context) {
        this.context = context;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(attributes)
                .build();
    }

    // Same lookup as DalsavelActivity.resourceFromName: the part before the first dot, 0 if none.
    private int resourceFromName(String name) {
        if (name == null) return 0;
        // Drops the extension and anything after it: "theme.ogg" becomes "theme", and "a.b.c"
        // becomes "a". getIdentifier gives 0 when no raw resource has that name, and callers treat
        // 0 as not found.
        String resName = name.contains(".") ? name.split("\\.")[0] : name;
        return context.getResources().getIdentifier(resName, "raw", context.getPackageName());
    }

    /* SOUND EFFECTS ----------------------------------------------------------------------- */

    public synchronized void loadSound(int sound, String filename) {
        int resId = resourceFromName(filename);
        if (resId == 0) {
            Log.e(TAG, "loadSound: no raw resource for " + filename);
            return;
        }
        // 0 marks an empty slot. Reloading a slot first unloads the old sample, so the pool does
        // not keep both.
        int previous = soundIds.get(sound, 0);
        if (previous != 0) {
            soundPool.unload(previous);
            // Deleting before the new load means a failed load leaves the slot empty instead of
            // pointing at an unloaded id.
            soundIds.delete(sound);
        }
        // The pool loads the sample asynchronously; this only returns its id.
        int soundId = soundPool.load(context, resId, 1);
        if (soundId == 0) {
            Log.e(TAG, "loadSound: failed to load " + filename);
            return;
        }
        soundIds.put(sound, soundId);
    }

    public synchronized void playSound(int sound) {
        int soundId = soundIds.get(sound, 0);
        if (soundId == 0) {
            Log.w(TAG, "playSound: no sound loaded in slot " + sound);
            return;
        }
        // Same volume left and right, priority 1, loop count 0 (play once), normal rate 1.0.
        soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
    }

    public synchronized void setVolume(float volume) {
        // Clamps into [0, 1]: 1.5 becomes 1.0, and -0.2 becomes 0.0.
        this.volume = Math.max(0.0f, Math.min(1.0f, volume));
    }

    /* MUSIC ----------------------------------------------------------------------- */

    public synchronized void audioPrepare(int audioIx, String filename) {
        // Releasing first means a failed prepare leaves the channel empty rather than still
        // holding the old track.
        releaseChannel(audioIx);
        int resId = resourceFromName(filename);
        if (resId == 0) {
            Log.e(TAG, "audioPrepare: no raw resource for " + filename);
            return;
        }
        MediaPlayer player;
        try {
            // create returns an already prepared player, or null on failure; some failures surface
            // as a RuntimeException instead, so both are handled.
            player = MediaPlayer.create(context, resId);
        } catch (RuntimeException e) {
            Log.e(TAG, "audioPrepare: cannot create player for " + filename, e);
            return;
        }
        if (player == null) {
            Log.e(TAG, "audioPrepare: cannot create player for " + filename);
            return;
        }
        players.put(audioIx, player);
    }

    public synchronized void audioStart(int audioIx) {
        MediaPlayer player = players.get(audioIx);
        if (player == null) {
            Log.w(TAG, "audioStart: nothing prepared on channel " + audioIx);
            return;
        }
        // A fresh start clears both pause marks, so neither audioUnpause nor a later lifecycle
        // resume acts on stale state; the start itself does not check isInFront.
        gamePaused.remove(audioIx);
        lifecyclePaused.remove(audioIx);
        start(player);
    }

    public synchronized void audioPause(int audioIx) {
        MediaPlayer player = players.get(audioIx);
        if (player == null) return;
        // A channel already paused by the lifecycle now stays paused for the game too.
        if (isPlaying(player) || lifecyclePaused.remove(audioIx)) {
            pause(player);
            gamePaused.add(audioIx);
        }
    }

    public synchronized void audioUnpause(int audioIx) {
        MediaPlayer player = players.get(audioIx);
        // Only channels paused through audioPause qualify; a channel paused only by the lifecycle
        // makes remove return false and is left alone.
        if (player == null || !gamePaused.remove(audioIx)) return;
        if (isInFront()) {
            start(player);
        } else {
            // Resumed once the activity is back in front.
            lifecyclePaused.add(audioIx);
        }
    }

    public synchronized void audioStop(int audioIx) {
        // Stopping releases the player outright; the channel must go through audioPrepare again
        // before audioStart does anything.
        releaseChannel(audioIx);
    }

    /* LIFECYCLE ----------------------------------------------------------------------- */

    public synchronized void onStart() {
        Log.d(TAG, "onStart, " + players.size() + " music channel(s)");
    }

    public synchronized void onResume() {
        resumed = true;
        resumeLifecyclePaused();
    }

    public synchronized void onPause() {
        resumed = false;
        pauseForLifecycle();
    }

    /**
     * Losing focus pauses music just like onPause, and gaining focus restarts it only if onResume
     * has also happened.
     */
    public synchronized void onFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (hasFocus) {
            resumeLifecyclePaused();
        } else {
            pauseForLifecycle();
        }
    }

    private boolean isInFront() {
        return resumed && hasFocus;
    }

    /**
     * Only channels that are actually playing are recorded, so channels that are stopped or
     * game-paused stay silent when the activity returns. A second call adds nothing, because
     * paused players no longer report playing.
     */
    private void pauseForLifecycle() {
        for (int i = 0; i < players.size(); i++) {
            MediaPlayer player = players.valueAt(i);
            if (isPlaying(player)) {
                pause(player);
                lifecyclePaused.add(players.keyAt(i));
            }
        }
    }

    private void resumeLifecyclePaused() {
        if (!isInFront() || lifecyclePaused.isEmpty()) return;
        // Copies and clears first, so the set ends empty; a channel that is also game-paused is
        // dropped here and waits for audioUnpause. Example: lifecyclePaused {1, 2} with 2 in
        // gamePaused restarts only channel 1 and leaves the sets as {} and {2}.
        List<Integer> channels = new ArrayList<Integer>(lifecyclePaused);
        lifecyclePaused.clear();
        for (int audioIx : channels) {
            MediaPlayer player = players.get(audioIx);
            if (player != null && !gamePaused.contains(audioIx)) {
                start(player);
            }
        }
    }

    /**
     * The player leaves the map before stop and release, so no later call can reach a released
     * player. stop may throw in some player states, and release still runs.
     */
    private void releaseChannel(int audioIx) {
        gamePaused.remove(audioIx);
        lifecyclePaused.remove(audioIx);
        MediaPlayer player = players.get(audioIx);
        if (player == null) return;
        players.remove(audioIx);
        try {
            player.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop on channel " + audioIx + " failed", e);
        }
        player.release();
    }

    /**
     * A player in an invalid state counts as not playing, so lifecycle pausing skips it instead of
     * throwing.
     */
    private static boolean isPlaying(MediaPlayer player) {
        try {
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * start and pause log and swallow IllegalStateException, so a bad player state never escapes a
     * public method.
     */
    private static void start(MediaPlayer player) {
        try {
            player.start();
        } catch (IllegalStateException e) {
            Log.e(TAG, "start failed", e);
        }
    }

    private static void pause(MediaPlayer player) {
        try {
            player.pause();
        } catch (IllegalStateException e) {
            Log.e(TAG, "pause failed", e);
        }
    }
}
