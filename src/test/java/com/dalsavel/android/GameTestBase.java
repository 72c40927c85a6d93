/*
 * Base for the activity tests. start runs before each test and can be called again to restart: it
 * makes every AsyncTask run inline on the calling thread, then starts the activity through
 * DalsavelHost. The other helpers run the main looper, read log messages through ShadowLog, and
 * read private fields by reflection.
 */
package com.dalsavel.android;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/** Starts the game as the host does; background tasks run at once so each test is repeatable. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<DalsavelActivity> controller;
    protected DalsavelActivity activity;

    @Before
    public void start() throws Exception {
        // The executor must be replaced before the activity starts, so tasks begun during start
        // run synchronously too.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) {
                r.run();
            }
        });
        controller = DalsavelHost.start();
        activity = controller.get();
    }

    /** One frame of the game thread. */
    protected void frame() throws Exception {
        DalsavelHost.frame(activity);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under a tag, oldest first; "dalsavel" is the engine. */
    protected static List<String> log(String tag) {
        List<String> messages = new ArrayList<String>();
        // The log keeps growing through a test, so callers look for messages with contains, or by
        // position from the end.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static List<String> engine() {
        return log("dalsavel");
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones;
        // the cast is unchecked, so a wrong type fails where the caller uses the value.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
