/*
 * Shows modal message boxes described by JSON text, and blocks the requesting thread until the
 * user picks a button. It also offers a one-button alert that finishes the activity.
 * messageboxShowMessageBox builds a Bundle, posts a showDialog call to the main thread and waits
 * on messageboxSelection. onCreateDialog turns that Bundle into a dialog. A button click stores
 * the button id in messageboxSelection and dismisses the dialog, and the dismiss listener wakes
 * the waiter. messageboxSelection is therefore shared by the waiting thread and the main thread,
 * serving as both the result slot and the lock.
 */
package com.solvalin.riskywars;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class VADialogManager {

    VAActivity mActivity;
    /**
     * A one-element array, so the click listeners can write the result and both threads can lock
     * the same object.
     */
    protected final int[] messageboxSelection = new int[1];
    /**
     * Next dialog id. Each message box gets a fresh id, so the activity builds a new dialog
     * instead of reusing one it cached for an earlier id.
     */
    protected int dialogs = 0;

    public VADialogManager(final VAActivity activity) {
        mActivity = activity;
    }

    /**
     * Expects {"title", "message", "buttons": [...]} and returns the index of the pressed button.
     * For example, buttons ["Yes","No"] and a press on No returns 1. Returns -1 on bad JSON or
     * interruption. It must not be called on the main thread, because the posted runnable could
     * never run while that thread waits.
     */
    public int messageboxShowMessageBox(String text) {

        FirebaseCrashlyticsManager.logInfo("VAActivity.messageboxShowMessageBox() : text = " + text);

        // Reset first, so a result left from the previous box is never returned.
        messageboxSelection[0] = -1;

        try {
            final JSONObject messageboxData = new JSONObject(text);
            final JSONArray buttons = messageboxData.getJSONArray("buttons");
            final int buttonscount = buttons.length();

            final int[] flags = new int[buttonscount];
            final int[] buttonIds = new int[buttonscount];
            final String[] buttonText = new String[buttonscount];
            for (int i = 0; i < buttonscount; ++i) {
                // Every flag is zero, so no button is bound to Enter or Escape, and the null
                // colors below keep the default look.
                flags[i] = 0;
                buttonIds[i] = i;
                buttonText[i] = buttons.getString(i);
            }

            final Bundle args = new Bundle();
            args.putInt("flags", 0);
            args.putString("title", messageboxData.getString("title"));
            args.putString("message", messageboxData.getString("message"));
            args.putIntArray("buttonFlags", flags);
            args.putIntArray("buttonIds", buttonIds);
            args.putStringArray("buttonTexts", buttonText);
            args.putIntArray("colors", null);
            (new Handler(VAActivity.mSingleton.getMainLooper())).post(new Runnable() {
                public void run() {
                    FirebaseCrashlyticsManager.logInfo("VAActivity.messageboxShowMessageBox() : run() BEGIN");

                    mActivity.showDialog(dialogs++, args);

                    FirebaseCrashlyticsManager.logInfo("VAActivity.messageboxShowMessageBox() : run() END");
                }
            });

            synchronized (messageboxSelection) {
                try {
                    // The notify in the dismiss listener releases this. By then onClick has
                    // already written the selection returned below.
                    messageboxSelection.wait();
                } catch (InterruptedException ex) {
                    FirebaseCrashlyticsManager.logException("VAActivity::messageboxShowMessageBox waiting for UIThread", ex, true);
                    return -1;
                }
            }
        } catch (final Exception ex) {
            FirebaseCrashlyticsManager.logException("VAActivity::messageboxShowMessageBox " + text, ex, true);
            return -1;
        }

        return messageboxSelection[0];
    }

    /**
     * Everything comes from args; the id only removes the dialog from the activity's cache once
     * it is dismissed. A non-null colors array must hold at least five values, in the order read
     * below.
     */
    protected Dialog onCreateDialog(final int dialogId, Bundle args) {
        int buttonFlags[];
        int buttonIds[];
        String[] buttonTexts;
        final SparseArray<Button> mapping = new SparseArray<Button>();

        // Setup custom colors, if available
        int colorBackground = 0, colorText = 0, colorButton = 0, colorButtonBorder = 0, colorButtonSelected = 0;

        // Values are read as background, text, button, border and selected color. A value of 0
        // means no custom color, because each color is applied only when non-zero.
        final int colors[] = args.getIntArray("colors");
        if (colors != null) {
            int i = -1;
            colorBackground = colors[++i];
            colorText = colors[++i];
            colorButton = colors[++i];
            colorButtonBorder = colors[++i];
            colorButtonSelected = colors[++i];
        }

        // Create dialog
        final Dialog dialog = new Dialog(mActivity);
        dialog.setTitle(args.getString("title"));
        // The back key and outside touches can't close it, so it closes through a button press and
        // its dismiss.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                synchronized (messageboxSelection) {
                    // Wakes the thread blocked in messageboxShowMessageBox.
                    messageboxSelection.notify();
                }
                // Removes the activity's cached dialog for this id.
                mActivity.removeDialog(dialogId);
            }
        });

        // Create text
        final TextView description = new TextView(mActivity);
        description.setGravity(Gravity.CENTER);
        description.setText(args.getString("message"));
        // Long messages scroll inside the text view.
        description.setMovementMethod(new ScrollingMovementMethod());
        if (colorText != 0) {
            description.setTextColor(colorText);
        }

        //Catching the different button values
        buttonFlags = args.getIntArray("buttonFlags");
        buttonIds = args.getIntArray("buttonIds");
        buttonTexts = args.getStringArray("buttonTexts");


        //Setting a linearlayout to store the buttons
        final LinearLayout buttonLayout = new LinearLayout(mActivity);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        for (int i = 0; i < buttonTexts.length; ++i) {
            final Button button = new Button(mActivity);
            // The result is the caller's id for this button, not the loop index;
            // messageboxShowMessageBox passes ids equal to the indexes.
            final int id = buttonIds[i];

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Setting the button id for output
                    messageboxSelection[0] = id;
                    dialog.dismiss();
                }
            });

            //Bind the button to the enter and escape keys
            if (buttonFlags[i] != 0) {
                // Bit 1 binds Enter and bit 2 binds Escape, so flags 3 binds both. A later button
                // with the same bit replaces the earlier one in mapping.
                if ((buttonFlags[i] & 1) != 0) {
                    mapping.put(KeyEvent.KEYCODE_ENTER, button);
                }
                if ((buttonFlags[i] & 2) != 0) {
                    mapping.put(KeyEvent.KEYCODE_ESCAPE, button);
                }
            }

            button.setText(buttonTexts[i]);

            if (colorText != 0) {
                button.setTextColor(colorText);
            }
            if (colorButton != 0) {
                final Drawable drawable = button.getBackground();
                if (drawable == null) {
                    button.setBackgroundColor(colorButton);
                } else {
                    // Multiplying tints the existing background and keeps its shape; without a
                    // drawable, a flat color is set instead.
                    drawable.setColorFilter(colorButton, PorterDuff.Mode.MULTIPLY);
                }
            }
            buttonLayout.addView(button);
        }

        //Adding the buttons linearlayout
        description.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.8f));

        // The weights 0.8 and 0.2 split leftover height four to one between the message and the
        // buttons.
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.2f));

        final LinearLayout content = new LinearLayout(mActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(description);
        content.addView(buttonLayout);
        if (colorBackground != 0) {
            content.setBackgroundColor(colorBackground);
        }
        dialog.setContentView(content);

        //Pressing a bound key clicks its button
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Consumes both the down and up events of a bound key but clicks only on up, so one
            // press gives one click. Unbound keys go on to default handling.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Button button = mapping.get(keyCode);

                if (button != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        button.performClick();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        return dialog;
    }

    /**
     * The title is the app's label, or "(unknown)" when the package info can't be read. The dialog
     * can't be cancelled, so OK, which finishes the VAActivity singleton, is the only way to close
     * it.
     */
    public void showAlertDialogFinishApp(final String message) {
        // get PackageManager from context
        final PackageManager packageManager = mActivity.getApplicationContext().getPackageManager();

        // get application info
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(mActivity.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // Without application info the name falls back to "(unknown)" below.
        }

        // Get ApplicationName with PackageManager
        final String applicationName = (String) ((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(message);
        builder.setTitle(applicationName);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VAActivity.mSingleton.finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }
}
