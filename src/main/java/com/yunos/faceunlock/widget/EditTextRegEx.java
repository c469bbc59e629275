/*
 * An EditText that raises the soft keyboard shortly after it gains focus, or after its window
 * turns visible while it holds focus. Both cases post message 0 with a 100 ms delay to
 * ShowKeyboardHandler. That handler casts its argument to this view and asks the
 * InputMethodManager to show input for it. setRegEx can also attach watchers that remove the
 * character before the cursor when the checked text stops matching the pattern.
 */
package com.yunos.faceunlock.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.yunos.faceunlock.util.WeakRefHandler;

public class EditTextRegEx extends EditText {
    private ShowKeyboardHandler handler;

    public EditTextRegEx(Context context) {
        super(context);
        initHandler();
    }

    public EditTextRegEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHandler();
    }

    public EditTextRegEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    private void initHandler() {
        handler = new ShowKeyboardHandler(this);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Each focus gain posts a fresh delayed message, and none are removed, so quick
            // refocusing can request the keyboard more than once.
            handler.sendEmptyMessageDelayed(0, 100);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Covers the case where the field already has focus when its window reappears, since no
        // focus change is delivered then.
        if (visibility == View.VISIBLE && isFocused()) {
            handler.sendEmptyMessageDelayed(0, 100);
        }
    }

    /**
     * Each call adds another watcher and none are removed, so every pattern passed in applies. A
     * null regex adds nothing.
     */
    public void setRegEx(String regex) {
        if (regex != null) {
            addTextChangedListener(new RegExTextWatcher(this, regex));
        }
    }

    final class RegExTextWatcher implements TextWatcher {
        private CharSequence previousText;
        private EditText editText;
        private String regex;

        public RegExTextWatcher(EditText editText, String regex) {
            this.editText = editText;
            this.regex = regex;
        }

        @Override
        public final void afterTextChanged(Editable editable) {
            // An empty checked text skips the pattern test, so clearing the field is always
            // allowed.
            if (!previousText.toString().equals("")) {
                if (!previousText.toString().matches(regex)) {
                    int selStart = editText.getSelectionStart();
                    int selEnd = editText.getSelectionEnd();

                    // With the cursor at position 0 there is no preceding character to remove, so
                    // the text stays as it is.
                    if (selStart == 0) {
                        return;
                    }
                    // Deletes from one before the selection start to the selection end. For
                    // example, with text "ab1" and the cursor at 3, index 2 to 3 is removed,
                    // leaving "ab", and the cursor moves to the end. Editing inside
                    // afterTextChanged makes the watchers run again on the shortened text.
                    editable.delete(selStart - 1, selEnd);
                    editText.setSelection(editable.length());
                }
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            previousText = s;
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }

    private static final class ShowKeyboardHandler extends WeakRefHandler {
        public ShowKeyboardHandler(EditTextRegEx self) {
            super(self);
        }

        @Override
        public final void handleMessage(Object msg) {
            // The argument is cast to this view type, so any other object reaching this handler
            // throws ClassCastException.
            EditTextRegEx t = (EditTextRegEx) msg;
            InputMethodManager inputManager =
                    (InputMethodManager) t.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(t, 0);
        }
    }
}
