/*
 * Sets up each Robolectric run of VAActivity and reads back what native received. `device` fakes
 * the installed packages and ANDROID_ID. `start` resets NativeManager's private statics through
 * reflection, builds the activity, and idles the main looper until native main turns
 * isNativeInterfaceActive back on. Native calls are read as ShadowLog messages under the tag
 * "VANative". Each test must end with `stop`, which all the tests call in @After. It makes sure no
 * VAMain thread outlives its test. The shared `controller` carries the live activity between
 * `start`, the test and `stop`.
 */
package com.solvalin.riskywars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts VAActivity as the start command does and reads what the native stand-in got.
 */
final class Game {
    static final String PLAY_STORE = "com.android.vending";
    static final String PLAY_SERVICES = "com.google.android.gms";

    /**
     * Null before the first start and after every stop. Tests drive pause, resume and
     * configuration changes through it.
     */
    static ActivityController<VAActivity> controller;

    private Game() {
    }

    /** A device as phones have it: an ANDROID_ID, the Play Store and Play services installed. */
    static void device(String... packages) {
        final Application app = RuntimeEnvironment.getApplication();
        // Set before the activity starts, so it finds an ANDROID_ID to read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        for (String name : packages) {
            final PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // Registering through the shadow package manager lets the activity's package lookups
            // find these names.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    static Intent launcherIntent() {
        final Application app = RuntimeEnvironment.getApplication();
        // Depends on the test manifest declaring a launcher activity for the app package.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Launches from the launcher intent on a full device and waits for native main. */
    static VAActivity start() {
        // Tests that need fewer packages call `device` themselves and then `start(Intent)`, which
        // skips this default.
        device(PLAY_STORE, PLAY_SERVICES);
        return start(launcherIntent());
    }

    /** The bridge starts as a new process has it; native main activates it again. */
    static VAActivity start(Intent intent) {
        // Resets the bridge flags and replaces the queue, so Runnables left pending by an earlier
        // start never run in this one.
        setStatic("isNativeInterfaceActive", false);
        setStatic("isNativeLogActive", false);
        setStatic("queue", new ConcurrentLinkedQueue<Runnable>());
        // setup() takes the activity through create, start and resume before native main is
        // awaited.
        controller = Robolectric.buildActivity(VAActivity.class, intent).setup();
        // Returns only once native main has reactivated the bridge, so later events go straight
        // through instead of being queued.
        await(() -> (Boolean) getStatic("isNativeInterfaceActive"));
        idle();
        return controller.get();
    }

    /** Destroys the activity, if still alive, and waits until its native main has returned. */
    static void stop() {
        // Forced on first, so teardown events are not held in the queue when a test left the
        // bridge inactive.
        setStatic("isNativeInterfaceActive", true);
        // A test may already have destroyed the activity itself, and destroying it twice would
        // fail.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        controller = null;
        // Done when no live thread has a VAMain frame on its stack, meaning native main has
        // returned. Otherwise this fails after ten seconds through `await`.
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(VAMain.class.getName())) {
                    return true;
                }
            }
            return false;
        }));
    }

    /** Runs what is due on the main looper, posts with small delays included. */
    static void idle() {
        // Advancing the simulated clock by 10 ms also runs callbacks posted with delays up to that
        // length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time, because the looper's clock only moves when `idle`
        // advances it.
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The native calls are included to show how far startup or shutdown got.
                throw new AssertionError("timed out; native got " + nativeCalls());
            }
            try {
                // The real sleep gives background threads, such as native main or asset
                // extraction, time to progress between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** What the native stand-in got, in order, e.g. "nativeBillingOnInit(true)". */
    static List<String> nativeCalls() {
        return logs("VANative");
    }

    static int count(String call) {
        // Exact matching. For example, count("nativeOnLoginCancel()") ignores calls that have
        // other arguments.
        return (int) nativeCalls().stream().filter(call::equals).count();
    }

    static void awaitNative(String call) {
        await(() -> nativeCalls().contains(call));
    }

    static List<String> logs(String tag) {
        final List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** A private static field of NativeManager. */
    private static Field bridgeField(String name) {
        try {
            final Field field = NativeManager.class.getDeclaredField(name);
            // The fields are private, so access has to be forced.
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError, so a renamed field fails the test instead
            // of needing checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static Object getStatic(String name) {
        try {
            // The receiver is null because the field is static.
            return bridgeField(name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(String name, Object value) {
        try {
            bridgeField(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
