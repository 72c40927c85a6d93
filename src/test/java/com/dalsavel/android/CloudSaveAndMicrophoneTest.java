/*
 * Tests Play Games cloud saves and microphone access. The cloud tests seed the snapshot store of
 * the test API client, write save.txt and run the main looper with idle(), then check what the
 * engine received and what was uploaded. The microphone tests grant or deny RECORD_AUDIO and
 * follow the permission flow and the engine's amplitude updates.
 */
package com.dalsavel.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CloudSaveAndMicrophoneTest extends GameTestBase {
    private GoogleApiClient client() {
        return activity.getGameHelper().getApiClient();
    }

    private void writeSave(String content) throws Exception {
        FileWriter save = new FileWriter(new File(activity.getFilesDir(), "save.txt"));
        save.write(content);
        save.close();
    }

    @Test
    public void cloudSaveMergesTheFirstLoadThenUploadsTheLocalSave() throws Exception {
        // Signs out first, so the first load happens at signIn, after the remote snapshot and the
        // local save are in place.
        activity.toggleGoogleApiConnection();
        client().getSnapshots().put("save", "remote".getBytes());
        writeSave("{\"level\": 1}");
        activity.initCloudSave();
        activity.signIn();
        idle();
        // The first load hands the remote data to the engine to merge, and the local save.txt then
        // replaces the snapshot.
        assertTrue(engine().contains("native_merge_save_conflict data=remote"));
        assertArrayEquals("{\"level\": 1}".getBytes(), client().getSnapshots().get("save"));

        writeSave("{\"level\": 2}");
        // Later uploads send the current save.txt as it stands.
        activity.uploadCloudSave();
        idle();
        assertArrayEquals("{\"level\": 2}".getBytes(), client().getSnapshots().get("save"));
    }

    @Test
    public void bothVersionsOfASnapshotConflictReachTheEngine() throws Exception {
        client().getSnapshots().put("save", "mine".getBytes());
        // Adds a second version of the snapshot through the test Games API; the engine should get
        // the local version first and the conflicting one right after it.
        Games.Snapshots.makeConflict(client(), "save", "theirs".getBytes());
        activity.initCloudSave();
        idle();
        int mine = engine().indexOf("native_merge_save_conflict data=mine");
        assertEquals("native_merge_save_conflict data=theirs", engine().get(mine + 1));
    }

    @Test
    public void aGrantedMicrophoneFeedsTheEngine() throws Exception {
        // Granting before start() restarts the activity lets the microphone start without a
        // prompt; 100 ms of looper time lets an amplitude update become the latest engine call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(engine().get(engine().size() - 1).startsWith("native_update_mic_amplitude newAmplitude="));
    }

    @Test
    public void pausingDuringTheMicrophoneWarmUpLeavesItsTaskUnbroken() throws Exception {
        final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        final List<Thread> tasks = new ArrayList<Thread>();
        // Runs each async task on its own thread instead of inline, so the activity can pause
        // while the warm-up task is still running; anything a task throws is collected instead of
        // being lost.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(final Runnable r) {
                Thread task = new Thread() {
                    public void run() {
                        try {
                            r.run();
                        } catch (Throwable t) {
                            failures.add(t);
                        }
                    }
                };
                tasks.add(task);
                task.start();
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Starts through DalsavelHost rather than start(), which would replace the executor above
        // with the inline one.
        controller = DalsavelHost.start();
        controller.pause();
        // Waits for every task, so a failure in a task still running after the pause is caught.
        for (Thread task : tasks) {
            task.join();
        }
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void aDeniedMicrophoneExplainsAndAsksAgain() {
        // Setup's start is expected to request RECORD_AUDIO; denying it with request code 1 should
        // show an explanation dialog within two seconds.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, first.requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, first.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Accepting the dialog should lead to a new permission request, a different object from
        // the first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    }
}
