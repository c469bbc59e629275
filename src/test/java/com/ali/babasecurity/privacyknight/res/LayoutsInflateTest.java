/*
 * Walks the generated R classes by reflection. It inflates every layout under the app theme and
 * collects the failures, and it flags any string whose value equals its own resource name. All
 * failures are gathered before asserting, so one run reports every broken resource.
 */
package com.ali.babasecurity.privacyknight.res;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ali.babasecurity.privacyknight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Every layout aapt linked inflates with the app's theme, its view classes and attributes resolving; no string is a placeholder. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // The theme wrapper lets theme attributes referenced by the layouts resolve.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        List<String> broken = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            try {
                // Inflating into a fresh FrameLayout with attach set to true also builds the
                // root's layout params.
                inflater.inflate(field.getInt(null), new FrameLayout(inflater.getContext()), true);
            } catch (Exception e) {
                broken.add(field.getName() + ": " + e);
            }
        }
        // Comparing against the empty string makes a failure print every broken layout with its
        // exception.
        assertEquals("", String.join("\n", broken));
    }

    @Test
    public void noStringReadsItsOwnName() throws Exception {
        List<String> placeholders = new ArrayList<>();
        for (Field field : R.string.class.getFields()) {
            // Flags a field such as app_name whose value reads "app_name".
            if (field.getName().equals(RuntimeEnvironment.getApplication().getString(field.getInt(null)))) {
                placeholders.add(field.getName());
            }
        }
        assertEquals("[]", placeholders.toString());
    }
}
