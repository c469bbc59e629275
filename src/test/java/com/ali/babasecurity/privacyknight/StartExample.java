package com.ali.babasecurity.privacyknight;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the host's part only. Robolectric creates the Application from the
 * manifest (its log goes to the console); this launches the launcher alias, lets the looper run,
 * follows each screen the program starts and saves a PNG of it under target/screens/. On the passcode screen it draws the same
 * pattern twice, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // what the Application logged while it started
            System.out.println(item.type + "/" + item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
        }
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= 8; screen++) {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            System.out.println("screen " + screen + ": " + name);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            settle(controller.get(), 12);
            save(controller.get(), new File(dir, screen + "-" + name.substring(name.lastIndexOf('.') + 1) + ".png"));
            intent = shadowOf(app).getNextStartedActivity();
            View pattern = find(controller.get().getWindow().getDecorView(), "PatternView");
            if (intent == null && pattern != null) {
                // the person's part on the passcode screen: the same pattern twice
                for (int i = 0; i < 2; i++) {
                    draw(pattern, new int[] {0, 1, 2, 5});
                    settle(controller.get(), 2);
                }
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (intent == null && !name.endsWith(".MainActivity")) {
                // a person waiting on a screen that does not move on taps it
                View root = controller.get().getWindow().getDecorView();
                long time = SystemClock.uptimeMillis();
                root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 2f, 0));
                root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, root.getWidth() / 2f, root.getHeight() / 2f, 0));
                settle(controller.get(), 2);
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    /**
     * Lets the given seconds pass on the main looper, drawing a frame of the screen at each step as
     * a device does (view animations advance as they are drawn), and gives the program's worker
     * threads real time too.
     */
    private static void settle(Activity activity, int seconds) throws InterruptedException {
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().draw(new Canvas(frame));
        }
    }

    private static View find(View view, String simpleName) {
        if (view.getClass().getSimpleName().equals(simpleName)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), simpleName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void draw(View pattern, int[] cells) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = pattern.getPaddingLeft() + (cells[i] % 3 + 0.5f) * (pattern.getWidth() - pattern.getPaddingLeft() - pattern.getPaddingRight()) / 3f;
            float y = pattern.getPaddingTop() + (cells[i] / 3 + 0.5f) * (pattern.getHeight() - pattern.getPaddingTop() - pattern.getPaddingBottom()) / 3f;
            pattern.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) {
                pattern.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50 + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
