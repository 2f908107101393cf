/*
 * Tests MailManager.sendMail and DialogManager message boxes, using Robolectric's package manager
 * and its record of started activities, plus the app-closing alert. setUp starts the activity on a
 * full device and tearDown stops it. sendMail builds a mailto chooser when there are no
 * attachments. With attachments, it writes files under getExternalFilesDir(null) and offers
 * matching apps as initial intents. The message box test calls from a separate thread, because the
 * call blocks until a button is pressed on the main looper.
 */
package com.solvalin.riskywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MailAndDialogTest {
    private VAActivity activity;

    @Before
    public void setUp() {
        activity = Game.start();
    }

    @After
    public void tearDown() {
        Game.stop();
    }

    private void installApp(String packageName, String activityName) {
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        // The info resolves only for ACTION_SEND_MULTIPLE with type message/rfc822, the intent
        // used for attachments.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"), info);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void plainMailOpensAChooserOverMailtoOrFailsWithoutApps() {
        assertTrue(activity.mMailManager.sendMail("a@b.example", "Hi", "Body"));
        // With no attachments, the started activity is a chooser whose EXTRA_INTENT is the SENDTO
        // mailto: intent.
        final Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("a@b.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Once activities are checked and none resolve, starting one fails, and sendMail reports
        // that as false instead of throwing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(activity.mMailManager.sendMail("a@b.example", "Hi", "Body"));
    }

    @Test
    public void attachmentsAreWrittenAndOfferedToMailAppsFirst() throws Exception {
        installApp("com.example.mail", "com.example.mail.Compose");
        installApp("com.example.chat", "com.example.chat.Share");

        // Type 1 writes Data as text and Type 0 writes it as base64 bytes. e.txt, which comes
        // after the unknown Type 9, is never written, and only three files are attached.
        assertTrue(activity.mMailManager.sendMail("a@b.example", "Log", "See files", "[{\"Type\":1,\"Data\":\"héllo\",\"Name\":\"a.txt\"},"
                + "{\"Type\":0,\"Data\":\"AAEC\",\"Name\":\"b.bin\"},{\"Type\":2,\"Data\":\"iVBO\",\"Name\":\"c.png\"},"
                + "{\"Type\":9,\"Data\":\"x\",\"Name\":\"d.txt\"},{\"Type\":1,\"Data\":\"late\",\"Name\":\"e.txt\"}]"));

        final File dir = activity.getExternalFilesDir(null);
        assertEquals("héllo", read(new File(dir, "a.txt")));
        assertEquals(3, new File(dir, "b.bin").length());
        assertFalse(new File(dir, "e.txt").exists());
        // Both apps resolve the same intent, but only com.example.mail is put ahead in the
        // chooser.
        final Parcelable[] offered = shadowOf(activity).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, offered.length);
        final Intent mail = (Intent) offered[0];
        assertEquals("com.example.mail", mail.getPackage());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // The read grant lets the chosen app open the attached files.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        final List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(new File(dir, "a.txt")), files.get(0));
        assertEquals(3, files.size());
    }

    /** With the VM policy that Android sets when it starts the app, file URIs still leave it. */
    @Test
    public void attachmentsLeaveTheAppUnderAndroidsStartPolicy() throws Exception {
        // The activity is restarted so that it starts under the policy set below.
        Game.stop();
        // initVmDefaults is not public API, so it is called reflectively.
        StrictMode.class.getMethod("initVmDefaults", ApplicationInfo.class)
                .invoke(null, RuntimeEnvironment.getApplication().getApplicationInfo());
        try {
            activity = Game.start();
            installApp("com.example.chat", "com.example.chat.Share");

            assertTrue(activity.mMailManager.sendMail("a@b.example", "Log", "See file", "[{\"Type\":1,\"Data\":\"x\",\"Name\":\"perf.txt\"}]"));
            final Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        } finally {
            // LAX is restored even on failure, so the policy does not carry into later tests.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }

    @Test
    public void messageBoxBlocksItsThreadUntilAButtonIsPressed() throws Exception {
        // Invalid JSON returns -1 at once, without showing a dialog.
        assertEquals(-1, activity.mDialogManager.messageboxShowMessageBox("not json"));

        // -2 distinguishes "never set" from both -1 and a button index.
        final AtomicInteger chosen = new AtomicInteger(-2);
        final Thread nativeThread = new Thread(() -> chosen.set(activity.mDialogManager.messageboxShowMessageBox(
                "{\"title\":\"Quit?\",\"message\":\"Leave the battle?\",\"buttons\":[\"Yes\",\"No\"]}")));
        nativeThread.start();
        // WAITING means the thread is blocked inside messageboxShowMessageBox while the dialog is
        // shown.
        Game.await(() -> ShadowDialog.getLatestDialog() != null && nativeThread.getState() == Thread.State.WAITING);

        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog cannot be dismissed any other way, so only a button ends the wait.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Quit?", shadowOf(dialog).getTitle());
        final List<TextView> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        assertTrue(views.stream().anyMatch(view -> view.getText().toString().equals("Leave the battle?")));
        final Button no = (Button) views.stream().filter(view -> view.getText().toString().equals("No")).findFirst().get();
        no.performClick();
        Game.idle();
        // Bounded, so a thread that never wakes cannot hang the test.
        nativeThread.join(5000);

        // "No" is the second entry in buttons, index 1.
        assertEquals(1, chosen.get());
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first walk that gathers every TextView in the tree, including buttons.
     */
    private static void collect(View view, List<TextView> into) {
        if (view instanceof TextView) {
            into.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    @Test
    public void closingAlertIsNamedAfterTheAppAndItsOkFinishes() {
        activity.showAlertDialogFinishApp("No space");

        final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The title is the app name, not an argument of the call.
        assertEquals("Risky Wars", shadowOf(alert).getTitle());
        assertEquals("No space", shadowOf(alert).getMessage());
        assertFalse(activity.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertTrue(activity.isFinishing());
    }
}
