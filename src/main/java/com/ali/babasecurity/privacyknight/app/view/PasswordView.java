/*
 * Builds the keypad in the constructor as four equally weighted rows whose key views carry their
 * meaning in tags, so one click handler serves all keys. The entry lives in the password field:
 * with a listener attached, each change goes to the listener and takes effect only when it calls
 * setPassword, and without one the view updates itself. Styling comes after construction through
 * setStyle (resources) or setKeyColors (skin), both feeding applyStyle.
 */
package com.ali.babasecurity.privacyknight.app.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.manager.skin.SkinManager;
import com.ali.babasecurity.privacyknight.manager.skin2.SkinProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Numeric keypad for a 4-digit PIN (rows 1-3, 4-6, 7-9, then 0 and delete). A key press hands the
 * new entry to the listener (onPasswordSet), which stores it back with setPassword; the 4th digit
 * reports the whole entry (onPasswordUpdated), a key past the 4th reports onPasswordFull. Delete
 * drops the last digit; a long press on it clears the entry (onLockCancelled). Each dot's state
 * (0 empty, 1 entered) goes out through onPatternProgress.
 */
public class PasswordView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Entry length that triggers onPasswordUpdated and after which further digits are refused.
     */
    public static final int LENGTH = 4;

    private OnNumberListener onNumberListener;
    /**
     * Starts empty; setPassword turns null into "".
     */
    private String password = "";
    /**
     * Holds the ten digit keys in layout order (1 to 9, then 0) for applyStyle.
     */
    private final List<TextView> numberKeys = new ArrayList<>(10);
    /**
     * Always set by the constructor, since the last row contains '<'.
     */
    private ImageView deleteKey;

    public interface OnNumberListener {
        void onPasswordSet(String password);

        void onPasswordUpdated(String password);

        void onPasswordFull();

        void onPatternProgress(int index, int state);

        void onLockCancelled();
    }

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Each character is a key: a digit, '<' for delete, or ' ' for an empty filler cell that
        // fills the spot left of 0.
        String[] rows = {"123", "456", "789", " 0<"};
        for (String keys : rows) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            // Height 0 with weight 1 splits the height evenly among the four rows.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            for (int i = 0; i < keys.length(); i++) {
                char key = keys.charAt(i);
                View keyView;
                if (key == '<') {
                    deleteKey = new ImageView(context);
                    deleteKey.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // The tag, not the view, tells onClick that delete was pressed.
                    deleteKey.setTag("delete");
                    deleteKey.setOnClickListener(this);
                    deleteKey.setOnLongClickListener(this);
                    keyView = deleteKey;
                } else if (key == ' ') {
                    keyView = new View(context);
                } else {
                    TextView number = new TextView(context);
                    number.setText(String.valueOf(key));
                    // The tag is the digit text that onClick appends to the entry.
                    number.setTag(String.valueOf(key));
                    number.setGravity(Gravity.CENTER);
                    number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                    number.setOnClickListener(this);
                    numberKeys.add(number);
                    keyView = number;
                }
                // Width 0 with weight 1 gives each cell a third of its row.
                row.addView(keyView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        }
    }

    public void setOnNumberListener(OnNumberListener listener) {
        this.onNumberListener = listener;
    }

    /** The digits entered so far; never null. */
    public String getPassword() {
        return password;
    }

    /** Replaces the entry (null clears it) and reports each dot's state. */
    public void setPassword(String password) {
        this.password = password == null ? "" : password;
        if (onNumberListener != null) {
            for (int i = 0; i < LENGTH; i++) {
                // Reports every dot, entered or not; entry "12" gives states 1, 1, 0, 0 for
                // indices 0 to 3.
                onNumberListener.onPatternProgress(i, i < this.password.length() ? 1 : 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if ("delete".equals(tag)) {
            // Delete on an empty entry does nothing and reaches no listener.
            if (password.length() > 0) {
                enter(password.substring(0, password.length() - 1));
            }
            return;
        }
        // A fifth digit is refused: the entry stays as it is and onPasswordFull fires.
        if (password.length() >= LENGTH) {
            if (onNumberListener != null) {
                onNumberListener.onPasswordFull();
            }
            return;
        }
        // With a listener, password only changes if onPasswordSet calls setPassword before
        // returning; otherwise the check below sees the old entry.
        enter(password + tag);
        // Fires once, on the press that makes the 4th digit; presses after that go to
        // onPasswordFull instead.
        if (password.length() == LENGTH && onNumberListener != null) {
            onNumberListener.onPasswordUpdated(password);
        }
    }

    /**
     * Routes each change through the listener when there is one, so it can vet the digits before
     * they are stored.
     */
    private void enter(String newPassword) {
        if (onNumberListener != null) {
            onNumberListener.onPasswordSet(newPassword);
        } else {
            setPassword(newPassword);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (onNumberListener != null) {
            onNumberListener.onLockCancelled();
        } else {
            // With no listener the entry is cleared directly and each dot is reported empty.
            setPassword(null);
        }
        return true;
    }

    /**
     * Resource ids: key background normal and pressed, delete icon normal and pressed, number
     * colour normal and pressed.
     */
    public void setStyle(int keyId, int keyPressedId, int deleteId, int deletePressedId, int numberColorId, int numberPressedColorId) {
        applyStyle(getResources().getDrawable(keyId), getResources().getDrawable(keyPressedId),
                getResources().getDrawable(deleteId), getResources().getDrawable(deletePressedId),
                getResources().getColor(numberColorId), getResources().getColor(numberPressedColorId));
    }

    /** The same six as setStyle, as skin slots. */
    public void setKeyColors(int keySlot, int keyPressedSlot, int deleteSlot, int deletePressedSlot, int numberColorSlot, int numberPressedColorSlot) {
        SkinProvider skin = SkinManager.getInstance().getSkinLoader();
        applyStyle(skin.getDrawable(keySlot), skin.getDrawable(keyPressedSlot),
                skin.getDrawable(deleteSlot), skin.getDrawable(deletePressedSlot),
                skin.getColor(numberColorSlot), skin.getColor(numberPressedColorSlot));
    }

    private void applyStyle(Drawable key, Drawable keyPressed, Drawable delete, Drawable deletePressed, int numberColor, int numberPressedColor) {
        // The pressed state is listed first because the empty state set matches every state, and
        // the first match wins.
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[0]},
                new int[]{numberPressedColor, numberColor});
        for (TextView number : numberKeys) {
            StateListDrawable background = new StateListDrawable();
            // Each key gets its own copy via the constant state, so one key's pressed state does
            // not show on the others; a drawable without constant state is shared.
            background.addState(new int[]{android.R.attr.state_pressed}, keyPressed.getConstantState() != null ? keyPressed.getConstantState().newDrawable().mutate() : keyPressed);
            background.addState(new int[0], key.getConstantState() != null ? key.getConstantState().newDrawable().mutate() : key);
            number.setBackgroundDrawable(background);
            number.setTextColor(colors);
        }
        // The delete drawables are used as given, without copies, since they serve one view.
        StateListDrawable deleteIcon = new StateListDrawable();
        deleteIcon.addState(new int[]{android.R.attr.state_pressed}, deletePressed);
        deleteIcon.addState(new int[0], delete);
        // Safe to dereference because the constructor always creates the delete key.
        deleteKey.setImageDrawable(deleteIcon);
    }
}
