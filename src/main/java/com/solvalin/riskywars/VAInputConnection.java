/*
 * An input connection for VAEditText that logs IME edits and turns each deletion before the cursor
 * into a native delete call. Every other edit is left to BaseInputConnection.
 */
package com.solvalin.riskywars;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;

class VAInputConnection extends BaseInputConnection {

    public VAInputConnection(TextView targetView) {
        // Passing false selects the base class's non-full-editor mode, in which committed text
        // reaches the target view as key events handled by VAEditText.
        super(targetView, false);
    }

    private String getValue() {
        Editable edit = getEditable();
        // Returns an empty string when there is no editable, so the logs never dereference null.
        return edit != null ? edit.toString() : "";
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        boolean result = super.commitText(text, newCursorPosition);
        FirebaseCrashlyticsManager.logInfo("VAInputConnection::commitText " + text.toString() + " editable: " + getValue());
        return result;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // The base class updates its own buffer first. For example, beforeLength 2 and afterLength
        // 1 post 2 native deletes.
        boolean result = super.deleteSurroundingText(beforeLength, afterLength);
        FirebaseCrashlyticsManager.logInfo("VAInputConnection::deleteSurroundingText " + " editable: " + getValue() + " beforeLength " + beforeLength + " afterLength " + afterLength + " trigger del key.");
        // One native delete per character before the cursor; native text ends at the cursor, so
        // text after it has nothing to delete there.
        for (int i = 0; i < beforeLength; i++) {
            NativeManager.postNativeDelete();
        }
        return result;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        FirebaseCrashlyticsManager.logInfo("VAInputConnection::sendKeyEvent " + event.getKeyCode() + " editable: " + getValue());
        return super.sendKeyEvent(event);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        boolean result = super.setComposingText(text, newCursorPosition);
        FirebaseCrashlyticsManager.logInfo("VAInputConnection::setComposingText " + text.toString() + " editable: " + getValue());
        return result;
    }
}
