/*
 * Starts the game under Robolectric and checks its start-up and exit through the calls that
 * Game.nativeCalls records. It checks the first native call, the assets copied into the files
 * directory, and the billing, ad and login calls, then presses back and checks that native main
 * returned 0.
 */
package com.solvalin.riskywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * The start command: launches the game as Android does, prints the app's and the stand-ins' log
 * lines, then presses back so the game quits.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs after every test, even a failing one; clearing ShadowLog.stream stops Robolectric
     * echoing log lines to standard output in later tests.
     */
    @After
    public void tearDown() {
        Game.stop();
        ShadowLog.stream = null;
    }

    @Test
    public void startsTheGameAndQuitsOnBack() throws Exception {
        ShadowLog.stream = System.out;
        final VAActivity activity = Game.start();
        final File files = activity.getFilesDir();

        // Index 0 means nativeSetupJNI must be the very first recorded call, and it carries the
        // activity's absolute files-directory path.
        assertEquals("nativeSetupJNI(activity, " + files.getAbsolutePath() + ")", Game.nativeCalls().get(0));
        // The files are compared only after this call has been seen.
        Game.awaitNative("nativeResourcesReady()");
        // Each copy in the files directory must hold the same bytes as the asset of that name;
        // both sides are decoded with the default charset, and the asset name is the failure
        // message.
        for (String asset : new String[] {"assets0.rwd", "map0.bin", "map1.bin", "assetinfo.txt"}) {
            assertEquals(asset, new String(Files.readAllBytes(new File(files, asset).toPath())),
                    new String(activity.getAssets().open(asset).readAllBytes()));
        }
        // contains checks only that each call happened, not its position or order.
        assertTrue(Game.nativeCalls().contains("nativeBillingOnInit(true)"));
        assertTrue(Game.nativeCalls().contains("nativeOnAdmobVideoLoaded(true)"));
        assertTrue(Game.nativeCalls().contains("nativeOnLoginCancel()"));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Game.await(activity::isFinishing);
        assertTrue(Game.nativeCalls().contains("nativeRunMain() returns 0"));
    }
}
