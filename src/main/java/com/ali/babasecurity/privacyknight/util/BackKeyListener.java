/*
 * Key listener for the floating overlay: a back key press hides the overlay and consumes the
 * event, while other keys pass through.
 */
package com.ali.babasecurity.privacyknight.util;

import android.view.KeyEvent;
import android.view.View;

final class BackKeyListener implements View.OnKeyListener {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                FloatingOverlay.hide();
                return true;
            }
        }
        return false;
    }
}
