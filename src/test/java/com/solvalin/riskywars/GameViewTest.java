/*
 * Checks the exact, ordered native calls produced by queued events, activity lifecycle, surface
 * callbacks, touch, orientation, keys, and soft-keyboard text. It also covers asset extraction on
 * start and the storage alert shown when extraction or its info file fails. Most tests record
 * nativeCalls().size() right after Game.start() and compare only what follows, leaving out startup
 * traffic. tearDown stops the activity and waits for native main to return, so each test begins
 * without a leftover native thread.
 */
package com.solvalin.riskywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {

    @After
    public void tearDown() {
        Game.stop();
    }

    /** What native got from the index on, its log lines left out. */
    private static List<String> eventsFrom(int index) {
        final List<String> calls = Game.nativeCalls();
        // Log lines interleave with events, so they are dropped to keep the exact list comparisons
        // stable.
        return calls.subList(index, calls.size()).stream().filter(call -> !call.startsWith("nativeLog(")).collect(Collectors.toList());
    }

    private static void press(VAActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Idling runs the handlers that the key dispatch posted.
        Game.idle();
    }

    private static void write(File file, String text) throws Exception {
        // Both helpers fix UTF-8, so text round-trips the same way whatever the default charset
        // is.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void eventsQueuedWhileNativeIsInactiveArriveInOrderOnActivation() {
        Game.start();
        final int start = Game.nativeCalls().size();
        // Returns the bridge to its inactive state with an empty queue, as before native main
        // starts.
        Game.setStatic("isNativeInterfaceActive", false);
        Game.setStatic("queue", new ConcurrentLinkedQueue<Runnable>());

        NativeManager.postNativeOnKeyDown(29);
        NativeManager.postNativeDelete();
        NativeManager.sendNativeOnTouch(0, 0, 1, 1, 1);
        NativeManager.sendNativeAppSuspend();
        Game.idle();
        // Nothing reaches native while inactive. Of these four, only the two post calls show up
        // later at 237, so the touch and suspend sent now are not delivered.
        assertEquals("[]", eventsFrom(start).toString());

        NativeManager.setNativeInterfaceActive(true);
        NativeManager.postNativeOnKeyUp(29);
        NativeManager.sendNativeAppSuspend();
        // A send call reaches native at once, before any idle, while post calls wait for the
        // looper.
        assertEquals("[nativeAppSuspend()]", eventsFrom(start).toString());
        Game.idle();
        // After the idle, the queued posts run in the order they were made, and the key-up posted
        // after activation comes last.
        assertEquals("[nativeAppSuspend(), nativeOnKeyDown(29), nativeOnDelete(), nativeOnKeyUp(29)]", eventsFrom(start).toString());

        NativeManager.setNativeInterfaceActive(false);
        NativeManager.postNativeDelete();
        NativeManager.setNativeInterfaceActive(true);
        Game.idle();
        // This count covers the whole run, so the delete from before stays the only nativeOnDelete
        // after this off-post-on toggle.
        assertEquals(1, Game.count("nativeOnDelete()"));
    }

    @Test
    public void lifecycleReachesNativeAndDestroyQuitsFromJava() {
        final VAActivity activity = Game.start();
        final int start = Game.nativeCalls().size();

        Game.controller.pause().resume();
        Game.controller.pause().stop().destroy();
        // The activity is already destroyed, so stop only waits for native main, which produces
        // the final "returns 0" entry.
        Game.stop();

        assertEquals("[nativeAppSuspend(), nativeAppResume(), nativeAppSuspend(), nativeAppQuit(), nativeRunMain() returns 0]",
                eventsFrom(start).toString());
        assertTrue(VAActivity.mExitCalledFromJava);
        // The quit came from a destroy, not from finish(), so the activity is not finishing.
        assertFalse(activity.isFinishing());
        // The Ads log follows the lifecycle: initialize and loadAd at start, then resume and pause
        // for each cycle, and destroy last.
        assertEquals("[initialize(ca-app-pub-3940256099942544~3347511713), loadAd(ca-app-pub-3940256099942544/5224354917), "
                + "resume, pause, resume, pause, destroy]", Game.logs("Ads").toString());
    }

    @Test
    public void surfaceTouchOrientationAndKeysReachNative() {
        final VAActivity activity = Game.start();
        final int start = Game.nativeCalls().size();

        final SurfaceHolder holder = activity.mSurface.getHolder();
        // Each callback registered on the fake holder gets created, changed to 800x480, then
        // destroyed, which yields the surface and resize calls below.
        for (SurfaceHolder.Callback callback : shadowOf(activity.mSurface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
            callback.surfaceDestroyed(holder);
        }
        // ACTION_DOWN (0) and ACTION_MOVE (2) reach native as the first argument of nativeOnTouch.
        activity.mSurface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        activity.mSurface.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 15f, 25f, 0));
        final Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // ORIENTATION_LANDSCAPE is 2, which is what nativeOnOrientationChanged receives.
        Game.controller.configurationChange(landscape);
        // KEYCODE_A is 29, giving nativeOnKeyDown(29) and nativeOnKeyUp(29). Each volume key gives
        // a single nativeOnSpecialKey, 0 for up and 1 for down.
        press(activity, KeyEvent.KEYCODE_A);
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);

        assertEquals("[nativeOnSurfaceCreated(), nativeOnSurfaceChanged(null), nativeOnResize(800, 480, 1, 160, 1, 60.0), "
                + "nativeOnSurfaceDestroyed(), nativeOnTouch(0, 0, 10.0, 20.0, 1.00), nativeOnTouch(2, 0, 15.0, 25.0, 1.00), "
                + "nativeOnOrientationChanged(2), nativeOnKeyDown(29), nativeOnKeyUp(29), nativeOnSpecialKey(0), nativeOnSpecialKey(1)]",
                eventsFrom(start).toString());
    }

    @Test
    public void textInputCommitsCharactersDeletesAndFinishes() {
        final VAActivity activity = Game.start();
        final VAEditText edit = activity.mTextEdit;
        final InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        final int start = Game.nativeCalls().size();

        edit.setText("old");
        // showKeyboard replaces the old text with its argument, focuses the field and shows the
        // soft input.
        edit.showKeyboard("");
        Game.idle();
        assertTrue(edit.hasFocus());
        assertEquals("", edit.getText().toString());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        // A commits "a", DEL gives nativeOnDelete, and ENTER gives nativeCommitTextFinished.
        for (int key : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER}) {
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        // The key beside L on a German keyboard.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APOSTROPHE) {
            @Override
            public int getUnicodeChar() {
                return 0xE4;
            }
        });
        // Together these two calls give the three nativeOnDelete calls that follow the ä in the
        // expected list.
        edit.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(3, 0);
        edit.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(0, 2);
        // Hiding reports nativeOnKeyboardFocusLost and hands focus back to the surface.
        edit.hideKeyboard();
        Game.idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertTrue(activity.mSurface.hasFocus());

        edit.showKeyboard("");
        Game.idle();
        // Back also closes input, so the list ends with a second focus-lost and a commit-finished.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Game.idle();
        assertTrue(activity.mSurface.hasFocus());
        assertEquals("[nativeCommitText(a, 1), nativeOnDelete(), nativeCommitTextFinished(), nativeCommitText(\u00e4, 1), "
                + "nativeOnDelete(), nativeOnDelete(), nativeOnDelete(), nativeOnKeyboardFocusLost(), nativeOnKeyboardFocusLost(), "
                + "nativeCommitTextFinished()]", eventsFrom(start).toString());
    }

    @Test
    public void secondStartExtractsOnlyChangedAssets() throws Exception {
        final File files = Game.start().getFilesDir();
        // Extraction runs in the background, so the files are only edited after native reports the
        // resources ready.
        Game.awaitNative("nativeResourcesReady()");
        write(new File(files, "map0.bin"), "kept");
        write(new File(files, "map1.bin"), "stale");
        // map0.bin changes only on disk, while map1.bin also gets a different version in the info
        // file. A second start should rewrite map1.bin alone and keep "kept".
        write(new File(files, "assetinfo.txt"), read(new File(files, "assetinfo.txt")).replace("\"map1.bin\": \"1\"", "\"map1.bin\": \"0\""));
        Game.stop();

        Game.start();
        // The log accumulates across both starts, so the second extraction is done at a count of
        // 2.
        Game.await(() -> Game.count("nativeResourcesReady()") == 2);

        assertEquals("kept", read(new File(files, "map0.bin")));
        assertEquals("placeholder: second map\n", read(new File(files, "map1.bin")));
        assertEquals("placeholder: minimal game data\n", read(new File(files, "assets0.rwd")));
        // The info file is written again with the packaged version of map1.bin.
        assertTrue(read(new File(files, "assetinfo.txt")).contains("\"map1.bin\": \"1\""));
    }

    @Test
    public void aFailedPooledExtractionShowsTheAlertAndLeavesTheInfoFileUnwritten() throws Exception {
        // Taken from the application before start, so the link exists before extraction begins.
        final File files = RuntimeEnvironment.getApplication().getFilesDir();
        // A link to nowhere: map1.bin can't be created, as on a full disk.
        Files.createSymbolicLink(new File(files, "map1.bin").toPath(), new File(files, "missing/map1.bin").toPath());

        final VAActivity activity = Game.start();
        // The alert comes from the background extraction, hence the wait.
        Game.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.INSUFFICIENT_STORAGE_SPACE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(Game.nativeCalls().contains("nativeResourcesReady()"));
        // With any file failed, no info file is written, so the next start extracts everything
        // again.
        assertFalse(new File(files, "assetinfo.txt").exists());
    }

    @Test
    public void badLocalAssetInfoShowsTheInsufficientStorageAlert() throws Exception {
        final File files = RuntimeEnvironment.getApplication().getFilesDir();
        write(new File(files, "assetinfo.txt"), "{broken");

        final VAActivity activity = Game.start();
        // A malformed info file is handled during start, so the alert already exists without
        // waiting.
        final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.INSUFFICIENT_STORAGE_SPACE), shadowOf(alert).getMessage());
        assertFalse(Game.nativeCalls().contains("nativeResourcesReady()"));

        // OK on this alert finishes the activity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertTrue(activity.isFinishing());
    }
}
