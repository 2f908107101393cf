/*
 * A focusable text view that serves as the game's text entry. It opens and closes the soft
 * keyboard on request and forwards typed characters, deletions and end of input to native code
 * through NativeManager. showKeyboard and hideKeyboard post messages to an EditHandler tied to the
 * thread that built the view, and handleMessage runs there. Keys arrive in onKeyDown and
 * onKeyMultiple, and IME input comes through the VAInputConnection it creates. setView must be
 * called first, because the keyboard messages and the Back key move focus to that view.
 */
package com.solvalin.riskywars;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatTextView;

import java.lang.ref.WeakReference;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

public class VAEditText extends AppCompatTextView {

    private static final int HANDLER_OPEN_IME_KEYBOARD = 2;
    private static final int HANDLER_CLOSE_IME_KEYBOARD = 3;

    private InputConnection ic;
    private String mOriginText;

    /*
     * Handler that forwards keyboard messages to the edit text on the
     * thread it was created on.
     */
    private static class EditHandler extends Handler {
        // This class holds only a weak reference to its enclosing class
        private final WeakReference<VAEditText> mEdit;

        public EditHandler(VAEditText edit) {
            mEdit = new WeakReference<VAEditText>(edit);
        }

        @Override
        public void handleMessage(Message msg) {
            VAEditText edit = mEdit.get();
            // If the view has already been collected, the message is dropped.
            if (edit != null) {
                edit.handleMessage(msg);
            }
        }
    }

    private void handleMessage(Message msg) {
        /* Handle the message */
        switch (msg.what) {
            case HANDLER_OPEN_IME_KEYBOARD:
                // The text is cleared and the keyboard requested only once focus is taken; if
                // requestFocus fails, nothing happens.
                final VAEditText edit = (VAEditText) msg.obj;
                if (edit.requestFocus()) {
                    // Uses mView's context, so setView must have run.
                    InputMethodManager imm = (InputMethodManager) mView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    edit.setText("");
                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            case HANDLER_CLOSE_IME_KEYBOARD:
                final VAEditText edit2 = (VAEditText) msg.obj;
                InputMethodManager imm = (InputMethodManager) mView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using this view's window token, then hands focus back to
                // mView.
                imm.hideSoftInputFromWindow(edit2.getWindowToken(), 0);
                edit2.mView.requestFocus();
                break;
        }
    }

    private View mView;
    /**
     * Created while the constructor runs, so messages are handled on the constructing thread's
     * looper.
     */
    private EditHandler mHandler = new EditHandler(this);

    /*
     * Asks the handler to hide the soft keyboard.
     */
    public void hideKeyboard() {
        // Callers on any thread only queue the message; the work happens on the handler's thread.
        final Message msg = new Message();
        msg.what = HANDLER_CLOSE_IME_KEYBOARD;
        msg.obj = this;
        mHandler.sendMessage(msg);
    }

    /**
     * Stores originText, then queues the open request like hideKeyboard does.
     */
    public void showKeyboard(String originText) {
        this.mOriginText = originText;
        final Message msg = new Message();
        msg.what = HANDLER_OPEN_IME_KEYBOARD;
        msg.obj = this;
        mHandler.sendMessage(msg);
    }

    public VAEditText(Context context) {
        super(context);
        initView();
    }

    public VAEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VAEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private static boolean isTextInputEvent(KeyEvent event) {
        // Ctrl combinations are not text: Ctrl+A returns false even though A is a printing key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && event.isCtrlPressed()) {
            return false;
        }
        // Example: 'a' gives true, and space gives true because it is allowed by key code. An
        // arrow key reports unicode char 0, which isUTF8 rejects.
        return isUTF8(event.getUnicodeChar())
                && (event.isPrintingKey() || event.getKeyCode() == KeyEvent.KEYCODE_SPACE);
    }


    /**
     * The int is taken as a code point, which must encode as UTF-8; e.g. 228 (a with umlaut)
     * gives the bytes 0xC3 0xA4. A lone surrogate or a dead key's combining accent flag does not.
     */
    private static boolean isUTF8(int c) {
        // Keys without a character report 0.
        if (c == 0) {
            FirebaseCrashlyticsManager.logInfo("VAEditView::isUTF8 character 0 dismissed");
            return false;
        }

        CharsetEncoder utf8Encoder = StandardCharsets.UTF_8.newEncoder();
        try {
            // Character.toChars throws IllegalArgumentException for values outside the code point
            // range, and the catch below turns that into false.
            utf8Encoder.encode(CharBuffer.wrap(Character.toChars(c)));
            return true;
        } catch (CharacterCodingException | IllegalArgumentException e) {
            FirebaseCrashlyticsManager.logInfo("VAEditView::isUTF8 character " + c + " is not an UTF-8 char. dismiss");
            return false;
        }
    }

    protected void initView() {
        setPadding(0, 0, 0, 0);
        // Keeps the IME from covering the screen with its own full-screen edit box.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Set raw, so only the content type reported to the IME changes, not how the view shows
        // its text.
        setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /**
     * Creates a new input connection that reports IME input to native code.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The base class's connection is discarded; each IME request gets a fresh
        // VAInputConnection.
        super.onCreateInputConnection(outAttrs);
        ic = new VAInputConnection(this);
        return ic;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FirebaseCrashlyticsManager.logInfo("VAEditView::onKeyDown keycode " + keyCode + " unicode char " + event.getUnicodeChar());

        // Back ends text entry: focus returns to mView, and native code is told input is finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /* Let native code know the text has been committed. */
            mView.requestFocus();
            NativeManager.postNativeCommitTextFinished();
        } else {
            if (isTextInputEvent(event)) {
                // The key's character becomes a one-character string; for example, Shift+a yields
                // "A".
                String s = String.valueOf((char) event.getUnicodeChar());
                FirebaseCrashlyticsManager.logInfo("VAEditView::onKeyDown postNativeCommitText " + s);
                NativeManager.postNativeCommitText(s, 1);
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                FirebaseCrashlyticsManager.logInfo("VAEditView::onKeyDown postNativeDelete");
                NativeManager.postNativeDelete();
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                FirebaseCrashlyticsManager.logInfo("VAEditView::onKeyDown postNativeCommitTextFinished");
                NativeManager.postNativeCommitTextFinished();
            } else {
                FirebaseCrashlyticsManager.logInfo("VAEditView::onKeyDown not handled event " + keyCode);
            }
        }

        // Every key, handled here or not, still reaches the base class.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        FirebaseCrashlyticsManager.logInfo("VAEditView::onKeyMultiple " + keyCode + " count " + repeatCount + " unicode char " + event.getUnicodeChar());

        // Posts the character once per repeat; for example, repeatCount 3 for 'x' sends "x" three
        // times.
        for (int i = 0; i < repeatCount; i++) {
            String s = String.valueOf((char) event.getUnicodeChar());
            FirebaseCrashlyticsManager.logInfo("VAEditView::onKeyMultiple postNativeCommitText " + s);
            NativeManager.postNativeCommitText(s, 1);
        }

        // An event with KEYCODE_UNKNOWN can carry a whole string in getCharacters, which is sent
        // in one piece.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            String s = event.getCharacters();
            if (s != null && !s.isEmpty()) {
                NativeManager.postNativeCommitText(s, 1);
            }
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    /**
     * This view gets focus from hide and from Back; it takes focus now, so the edit text starts
     * without it.
     */
    public void setView(View view) {
        mView = view;
        view.requestFocus();
        view.requestFocusFromTouch();
    }

}
