/*
 * Robolectric tests of the activity's platform glue: raw resources, sharing with a screenshot,
 * store links, key and touch forwarding, the save-file ad flag and reading preferences. Each test
 * uses the activity that GameTestBase starts and checks the engine side through the messages
 * logged under the dalsavel tag, so the expected strings must match that log format exactly.
 * frame() runs one step of the game thread, and queued work such as touches and screenshots only
 * happens there.
 */
package com.dalsavel.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ketchapp.donttouchthespikes.R;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityTest extends GameTestBase {
    @Test
    public void rawResourcesAreFoundDumpedAndCopiedByName() throws Exception {
        // Reads the raw resource directly as a reference copy; its length must equal the source
        // file under res/raw.
        byte[] music = DalsavelActivity.bytesFrom(activity.getResources().openRawResource(R.raw.music));
        assertEquals(new File("src/main/res/raw/music.wav").length(), music.length);
        // The asked-for name ends in .ogg while the file is a .wav, so the lookup is expected to
        // match on the base name only.
        assertTrue(activity.resourceExists("music.ogg"));
        assertFalse(activity.resourceExists("nothing.ogg"));
        assertArrayEquals(music, activity.resourceDumpString("music.ogg"));
        // A name with no resource gives null rather than an empty array.
        assertNull(activity.resourceDumpString("nothing"));

        // dataPath is expected to copy the resource into the files directory under the given name
        // and return that path; an unknown name gives an empty string, not null.
        String path = activity.dataPath("music.bin");
        assertEquals(new File(activity.getFilesDir(), "music.bin").getPath(), path);
        assertEquals(music.length, new File(path).length());
        assertEquals("", activity.dataPath("nothing.bin"));
    }

    @Test
    public void shareTextOpensAChooserWithTheTextAndAScreenshotOnTheNextFrame() throws Exception {
        // Drops activities started during setup, so the next started activity is the chooser from
        // this test.
        shadowOf(activity).clearNextStartedActivities();
        activity.shareText("hello");
        // The screenshot is taken on the game thread, so the chooser appears only after a frame
        // has run.
        frame();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared as a FileProvider URI under the game's package authority, and the
        // file itself must exist in the cache directory.
        assertEquals("com.ketchapp.donttouchthespikes.fileprovider", image.getAuthority());
        assertTrue(image.getPath().endsWith("images/image.png"));
        assertTrue(new File(activity.getCacheDir(), "images/image.png").exists());
    }

    @Test
    public void theScreenshotIsReadAfterTheFrameIsRendered() throws Exception {
        // Records the engine log length first, so only calls made during the next frame are looked
        // at.
        final int before = engine().size();
        final List<String> renderedFirst = new ArrayList<String>();
        DalsavelView view = activity.findViewById(R.id.dalsavel_view);
        view.programScreenshot(new DalsavelView.OnScreenshotCallback() {
            public void onScreenshot(Bitmap bitmap) {
                // Takes the engine calls logged since the start at the moment the callback fires;
                // finding native_gl_render among them shows the pixels were read after rendering
                // in the same frame.
                renderedFirst.addAll(engine().subList(before, engine().size()));
            }
        });
        frame();
        assertTrue(renderedFirst.contains("native_gl_render"));
    }

    @Test
    public void imageUrlSavesTheBitmapInMediaStore() {
        // The returned URL doubles as the assertion message, so a failure shows what came back.
        String url = activity.imageUrl(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(url, url.startsWith("content://"));
    }

    @Test
    public void storeAndLinksOpenAsViews() {
        // Clears earlier starts so each assertViews reads the intent from the call just before it.
        shadowOf(activity).clearNextStartedActivities();
        activity.rate();
        assertViews("market://details?id=" + activity.getPackageName());
        activity.openPlayStore("x.y");
        assertViews("market://details?id=x.y");
        activity.openURL("https://example.org/a");
        assertViews("https://example.org/a");
    }

    /**
     * Pops the next started activity, so the checks must follow the order in which the calls were
     * made.
     */
    private void assertViews(String url) {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void backKeyIsSentToTheEngineAsPressAndRelease() {
        // Both handlers must return true to consume the back key; the engine's last two calls
        // should then be key 0 pressed and then released.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        List<String> engine = engine();
        assertEquals(Arrays.asList("native_key_changed key=0 pressed=true", "native_key_changed key=0 pressed=false"),
                engine.subList(engine.size() - 2, engine.size()));
    }

    @Test
    public void touchesReachTheEngineScaledInTheDeclaredOrderOnePerFrame() throws Exception {
        // With a scale of 0.5 a touch at (100, 40) should reach the engine as (50, 20).
        activity.touchScale = 0.5f;
        DalsavelView view = activity.findViewById(R.id.dalsavel_view);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 40, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 40, 0));
        // Touches are queued and drained one per frame: after the first frame only the down (event
        // 0) has been sent, and the up (event 1) arrives on the second.
        frame();
        assertTrue(engine().contains("native_update_touch event=0 x=50 y=20 id=0"));
        assertFalse(engine().contains("native_update_touch event=1 x=50 y=20 id=0"));
        frame();
        assertTrue(engine().contains("native_update_touch event=1 x=50 y=20 id=0"));
    }

    @Test
    public void removedAdsIsReadFromTheSaveFile() throws Exception {
        assertFalse(DalsavelSave.hasRemoveAds(activity));
        // Each pass overwrites save.txt; valid JSON with removedAds true gives true, while text
        // that does not parse gives false instead of an exception, which the startsWith check
        // encodes.
        for (String save : new String[]{"{\"removedAds\": true}", "not json"}) {
            FileWriter writer = new FileWriter(new File(activity.getFilesDir(), "save.txt"));
            writer.write(save);
            writer.close();
            assertEquals(save.startsWith("{"), DalsavelSave.hasRemoveAds(activity));
        }
    }

    @Test
    public void buildBoxScoreIsTruncatedAndInstalledAppsAreFound() {
        // commit writes synchronously, so the load sees the value; 12.9 is expected to load as 12,
        // truncated rather than rounded.
        activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
                .putFloat("PTP_BestCoinsSession", 12.9f).commit();
        assertEquals(12, activity.loadBuildBoxScore());
        assertTrue(activity.isAppInstalled(activity.getPackageName()));
        assertFalse(activity.isAppInstalled("no.such.app"));
    }
}
