/*
 * Checks that setup creates the game view and that the engine's first call is native_start, with
 * the files directory as homePath and the language en.
 */
package com.dalsavel.android;

import com.ketchapp.donttouchthespikes.R;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameTestBase {
    @Test
    public void startCreatesTheLayoutAndStartsTheEngine() {
        assertNotNull(activity.findViewById(R.id.dalsavel_view));
        assertTrue(engine().get(0), engine().get(0).startsWith("native_start homePath="
                + activity.getFilesDir().getAbsolutePath() + " lang=en "));
    }
}
