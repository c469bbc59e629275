/*
 * Runs the unlock screen: it shows either a numeric PIN pad or a 3x3 pattern grid in one
 * container, counts failed attempts per package in a content provider, and on success unlocks the
 * package and moves on to the next activity. onCreate reads preferences and builds the intruder
 * logger. onViewCreated binds the views and rebuilds the pattern state. onResume reads the intent
 * extras, the stored error count and the account, then calls updateLockView. Everything shares
 * lockSettings.lockType: 1 selects the PIN pad and any other value selects the pattern. Error text
 * is shown through clearMessageTask, which prepareErrorMessage builds and the shake animation's
 * end listener posts.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.IntruderDisplayActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.codecreater.LockSetupFragment;
import com.ali.babasecurity.privacyknight.app.newuser.NewUserAnimActivity;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderErrorTimeTable;
import com.ali.babasecurity.privacyknight.app.view.PasswordView;
import com.ali.babasecurity.privacyknight.app.view.PatternView;
import com.ali.babasecurity.privacyknight.config.LockSettings;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;
import com.ali.babasecurity.privacyknight.intruder.IntruderLogger;
import com.ali.babasecurity.privacyknight.manager.skin.SkinManager;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.DensityUtil;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.NetworkUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LockFragment extends BaseFragment implements View.OnClickListener, PasswordView.OnNumberListener, PatternView.OnPatternListener {
    private static final String TAG = LockFragment.class.getSimpleName();
    /**
     * Called at the end of every updateLockView, so a setup screen learns each time the input view
     * has been swapped.
     */
    public LockSetupFragment.OnInputFinished codeCreatorCallback;
    public TextView actionButton;
    public PasswordView passwordView;
    public PatternView patternView;
    public String label;
    public LockSettings lockSettings;
    public TextView messageView;
    public TableLayout dotTable;
    public boolean isEnabled = false;
    /**
     * When true, the action button toggles between PIN and pattern. When false, it calls
     * onLockCompleted and runs clearMessageTask instead.
     */
    public boolean allowModeSwitch = true;
    public boolean pendingFlag;
    public View fragmentView;
    public Animation shakeAnimation;
    /**
     * Built by prepareErrorMessage and set to null by onLockCancelled and onLockReset. Any path
     * that runs or posts it needs prepareErrorMessage to have run first.
     */
    public Runnable clearMessageTask;
    protected View headerView;
    protected ImageView lockIcon;
    protected ViewGroup lockContainer;
    protected String packageName;
    /**
     * Set only when clearErrorTimes launches the intruder display, and cleared on every resume.
     */
    protected boolean intruderShown = false;
    /**
     * Gates the face upload dialog in clearErrorTimes; this class never sets it to true.
     */
    protected boolean showFaceUploadPrompt = false;
    protected int errorTimes;
    /**
     * Failure limit passed to the intruder exposure check; the default is 3 when the preference is
     * absent.
     */
    protected int maxErrorTimes;
    protected boolean intruderDetectionEnabled;
    protected Vibrator vibrator;
    protected com.ali.babasecurity.privacyknight.intruder.IntruderLogger intruderTracker;
    /**
     * Packages taken from the launching intent; finishUnlock hands them to AppLockManager after a
     * successful unlock.
     */
    protected String[] lockedPackages;
    protected AccountManager accountManager;
    protected String accountName;
    protected String accountType;
    protected Account account;
    protected String securityAnswer;
    /**
     * Read again on every resume, so a changed preference takes effect without rebuilding the
     * fragment.
     */
    boolean vibrateOnTouch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Read once per fragment instance. Unlike vibrateOnTouch, a change to this preference is
        // not picked up until the fragment is recreated.
        this.maxErrorTimes = PrefsUtils.getInt("pref.error_times", 3);
        this.intruderDetectionEnabled = PrefsUtils.getBoolean("pref.intruder_detection", true);
        // packageName may still be unset here; onResume copies the intent's package into the
        // tracker before it is used.
        this.intruderTracker = new IntruderLogger(getActionBarActivity(), this.packageName);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Any failure in the setup below is only logged, which leaves later fields such as
        // patternView or dotTable null.
        try {
            // Falls back to default settings when no caller supplied them before the view was
            // created.
            if (this.lockSettings == null) {
                getActivity();
                this.lockSettings = new LockSettings();
            }

            // fragmentView must already hold the inflated layout; if it is null, the catch below
            // aborts the whole setup.
            this.messageView = (TextView) this.fragmentView.findViewById(R.id.l3);
            this.lockContainer = (ViewGroup) this.fragmentView.findViewById(R.id.l4);
            this.actionButton = (TextView) this.fragmentView.findViewById(R.id.l8);
            this.actionButton.setOnClickListener(this);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The PIN pad is inflated without a parent, so updateLockView can attach it on demand.
            // The pattern layout is attached to lockContainer straight away.
            this.passwordView = (PasswordView) inflater.inflate(R.layout.e6, null);
            this.passwordView.setOnNumberListener(this);
            inflater.inflate(R.layout.e8, this.lockContainer, true);
            this.patternView = (PatternView) this.lockContainer.findViewById(R.id.vf);
            // Reset the pattern state and the shared 3x3 cell matrix
            PatternView patternView = this.patternView;
            // Cell.cells is a static matrix shared by every PatternView, so rebuilding it here
            // replaces the cells for all instances.
            int matrixSize = PatternView.getMatrixSize();
            patternView.pattern = new ArrayList<>(matrixSize);
            int[] lookupSize = {3, 3};
            patternView.patternDrawLookup = (boolean[][]) Array.newInstance(boolean.class, lookupSize);
            int[] cellsSize = {3, 3};
            PatternView.Cell.cells = (PatternView.Cell[][]) Array.newInstance(PatternView.Cell.class, cellsSize);
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    PatternView.Cell.cells[row][column] = new PatternView.Cell(row, column, (byte) 0);
                }
            }
            this.patternView.setOnPatternListener(this);
            this.patternView.setInStealthMode(this.lockSettings.stealthMode);
            this.patternView.setInErrorStealthMode(this.lockSettings.errorStealthMode);

            this.headerView = this.fragmentView.findViewById(R.id.l5);
            this.dotTable = ((TableLayout) this.fragmentView.findViewById(R.id.l2));
            // Gives the four dot outlines skin color 8, the same color resetPasswordView(8)
            // restores after an error.
            setDotColor(8);
            // bindAnimationListener depends on this animation being loaded, so it must run after
            // this method.
            this.shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ag);
        } catch (Exception ex) {
            LogUtil.error("LockBaseFragment", ex.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // Both extras come from the launching intent. A missing extra yields null and replaces
            // any earlier value.
            this.lockedPackages = intent.getStringArrayExtra("INITIAL_LOCKED_PACKAGE_NAME");
            this.packageName = intent.getStringExtra("intent_extra_key_lock_packagename");
            this.intruderTracker.packageName = this.packageName;
            LogUtil.warn(LockFragment.TAG, "currentPackageName:" + this.packageName);
        }

        // The error count is read for the package just taken from the intent, so these steps must
        // follow the extras above.
        this.intruderTracker.resetLogRowId();
        this.errorTimes = getErrorTimes();
        this.vibrateOnTouch = PrefsUtils.getBoolean("pref.pattern.vibrate", true);
        this.accountName = PrefsUtils.getRawString("pref.account_name");
        this.accountType = PrefsUtils.getRawString("pref.account_type");
        // An Account is built only when both name and type are non-empty; otherwise any earlier
        // account stays in place.
        if (!(TextUtils.isEmpty(this.accountName) || TextUtils.isEmpty(this.accountType))) {
            this.account = new Account(this.accountName, this.accountType);
        }
        this.accountManager = AccountManager.get(getActivity());
        this.securityAnswer = PrefsUtils.getString("pref.security_question_answer");
        this.intruderShown = false;
        // Needs the views from onViewCreated; lockContainer is used without a null check.
        updateLockView();
    }

    /**
     * Empty hook; onClick calls it when mode switching is disabled.
     */
    protected void onLockCompleted() {
    }

    /**
     * Caps the PIN at 4 characters: "12345" becomes "1234", and shorter input is left as it is.
     */
    public final void trimPassword() {
        String passcode = this.passwordView.getPassword();
        if (passcode.length() >= 4) {
            this.passwordView.setPassword(passcode.substring(0, 4));
        }
    }

    public final void finishUnlock() {
        // Does nothing when the fragment is detached, because every step below needs the activity.
        if (isAdded()) {
            // Adds the packages to the manager's cache and registers each non-empty name. They are
            // persisted only once the manager reports ready.
            if (!(this.lockedPackages == null || this.lockedPackages.length <= 0)) {
                AppLockManager lockManager = AppLockManager.getInstance();
                String[] packages = this.lockedPackages;
                if (packages != null) {
                    lockManager.packageCache.putAll(packages);
                    for (String lockedPackage : packages) {
                        if (!TextUtils.isEmpty(lockedPackage)) {
                            lockManager.registerPackage(lockedPackage);
                        }
                    }
                    if (lockManager.ready) {
                        lockManager.persistPackages(packages);
                    }
                }
            }
            // An unlock with no target package counts as unlocking this app itself.
            if (TextUtils.isEmpty(this.packageName)) {
                this.packageName = getActivity().getPackageName();
                this.intruderTracker.packageName = this.packageName;
            }
            Intent intent = null;
            AppLockManager.getInstance().setLockState(this.packageName, 4);
            // If the lock_at_time preference is true, the package stays flagged as locked and only
            // its state changes.
            if (!PrefsUtils.getBoolean("lock_at_time", false)) {
                AppLockManager.getInstance().setLocked(this.packageName, false);
            }

            getActivity().setResult(1, new Intent());

            // A first PIN setup with the guide unfinished goes to the new-user animation. Every
            // other unlock marks the guide done and opens MainActivity; the guide flag is never
            // set on the new-user path.
            if ("create.pin.code".equals(getActivity().getIntent().getAction())
                    && !PrefsUtils.getBoolean("pref.user.guide.done", false)) {
                intent = new Intent(getContext(), NewUserAnimActivity.class);
            } else {
                PrefsUtils.putBoolean("pref.user.guide.done", true).commit();
                intent = new Intent(getContext(), MainActivity.class);
            }
            getActivity().startActivity(intent);
            // Finishes the lock screen after starting the next activity, so Back does not return
            // to it.
            getActivity().finish();
        }
    }

    /**
     * Handles a successful unlock: it records an analytics event, may show the intruder display or
     * the face upload dialog, then resets the stored error count to 0.
     */
    protected final void clearErrorTimes() {
        if (TextUtils.isEmpty(this.packageName)) {
            this.packageName = getActivity().getPackageName();
            this.intruderTracker.packageName = this.packageName;
        }
        Map<String, String> params = new HashMap();
        params.put("package_name", this.packageName);
        Pair<String, Drawable> labelAndIcon = PackageContainer.getInstance().getLabelAndIcon(this.packageName);
        if (!(labelAndIcon == null || TextUtils.isEmpty((CharSequence) labelAndIcon.first))) {
            params.put("package_label", labelAndIcon.first);
        }
        // Joins the skin type and the hour of day, for example "2|14" for skin type 2 at 2 PM.
        params.put("skin_id", SkinManager.getInstance().getCurrentSkinType() + "|" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        StatisticsFacade.trackEvent("unlock_application", params);
        Intent intruderDisplayIntent = new Intent(getActivity(), IntruderDisplayActivity.class);
        // A null result means there is no intruder capture to show, and control falls through to
        // the face upload check.
        Intent intentToStart = IntruderDataContainer.getInstance().buildExposureIntent(getActivity(), intruderDisplayIntent, this.packageName, this.maxErrorTimes);
        if (intentToStart != null) {
            this.intruderShown = true;
            intentToStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentToStart);
        } else {
            // The dialog appears only if the flag is set, the unlocked package is this app, the
            // one-time preference is still true, Wi-Fi is connected and a MainActivity instance
            // exists.
            if (this.showFaceUploadPrompt && this.packageName.equals(getActivity().getPackageName()) && PrefsUtils.getBoolean("pref.upload_face_one_time", true)) {
                if (NetworkUtils.isWifiConnected(getContext())) {
                    MainActivity mainActivity = MainActivity.getInstance();
                    if (mainActivity != null) {
                        mainActivity.showFaceUploadDialog();
                        StatisticsFacade.trackEvent("show_face_unlock_upload_dialog");
                    }
                }
            }
        }
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("error_time", Integer.valueOf(0));
        ContentResolver resolver = getActivity().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(IntruderErrorTimeTable.getContentUri(), null, "package_name=?", new String[]{this.packageName}, null);
            if (cursor == null) {
                return;
            }
            // Only an existing row is reset. Unlike saveErrorTimes, no row is inserted when the
            // package has none.
            if (cursor.getCount() != 0) {
                LogUtil.warn(TAG, "result: " + resolver.update(IntruderErrorTimeTable.getContentUri(), contentValues, "package_name=?", new String[]{this.packageName}));
            }
        } catch (Exception ex) {
            LogUtil.warn(TAG, ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the error_time of the last matching row. It returns 0 when no row matches, the
     * cursor is null or any Throwable occurs.
     */
    private int getErrorTimes() {
        int errorTimes = 0;
        ContentResolver resolver = getActivity().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(IntruderErrorTimeTable.getContentUri(), null, "package_name=?", new String[]{this.packageName}, null);
            if (cursor == null) {
                return 0;
            }
            int errorColumn = cursor.getColumnIndex("error_time");
            while (cursor.moveToNext()) {
                errorTimes = cursor.getInt(errorColumn);
            }
            return errorTimes;
        } catch (Throwable th) {
            LogUtil.warn(TAG, th.toString());
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Upserts the count: it updates the package's row if one exists, otherwise inserts a row that
     * also holds package_name. For example, saveErrorTimes(2) for an unseen package inserts
     * {error_time=2, package_name}.
     */
    protected final void saveErrorTimes(int errorTimes) {
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("error_time", Integer.valueOf(errorTimes));
        ContentResolver resolver = getActivity().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(IntruderErrorTimeTable.getContentUri(), null, "package_name=?", new String[]{this.packageName}, null);
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() != 0) {
                LogUtil.warn(TAG, "result: " + resolver.update(IntruderErrorTimeTable.getContentUri(), contentValues, "package_name=?", new String[]{this.packageName}));
            } else {
                contentValues.put("package_name", this.packageName);
                resolver.insert(IntruderErrorTimeTable.getContentUri(), contentValues);
            }
        } catch (Exception ex) {
            LogUtil.warn(TAG, ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clears the container first, so only one input view is ever attached. lockType 1 shows the
     * PIN pad; any other value shows a cleared pattern grid.
     */
    protected void updateLockView() {
        this.lockContainer.removeAllViews();
        if (this.lockSettings.lockType == 1) {
            PasswordView passwordView = this.passwordView;
            this.lockContainer.addView(passwordView);
            passwordView.setVisibility(View.VISIBLE);
            this.actionButton.setText(R.string.mv);
        } else {
            PatternView patternView = this.patternView;
            this.lockContainer.addView(patternView);
            patternView.clearPattern();
            patternView.setVisibility(View.VISIBLE);
            this.actionButton.setText(R.string.mw);
        }
        if (codeCreatorCallback != null) {
            codeCreatorCallback.onFinished();
        }
    }

    /**
     * Clears the typed digits and repaints the dot outlines in the given skin color.
     */
    public final void resetPasswordView(int arrayResId) {
        if (this.passwordView != null) {
            this.passwordView.setPassword(null);
        }
        setDotColor(arrayResId);
    }

    /**
     * Gives all four dots in the first table row one shared drawable with a 1 dp stroke. The row
     * must have at least 4 children.
     */
    private void setDotColor(int arrayResId) {
        int stroke = SkinManager.getInstance().getSkinLoader().getColor(arrayResId);
        GradientDrawable normalDrawable = (GradientDrawable) getDrawable2(R.drawable.dz);
        int strokeWidth = (int) DensityUtil.dpToPx(PrivacyShieldApplication.getInstance().getResources(), 1.0f);
        normalDrawable.setStroke(strokeWidth, stroke);
        TableRow row = (TableRow) this.dotTable.getChildAt(0);
        for (int i = 0; i < 4; i++) {
            BitmapUtils.setViewBackground(row.getChildAt(i), normalDrawable);
        }
    }

    /**
     * Cancels any pending clear before posting a new one, so repeated calls restart the 1000 ms
     * delay rather than stacking clears.
     */
    public final void startPatternReset() {
        if (this.patternView != null) {
            PatternView patternView = this.patternView;
            patternView.cancelPendingClear();
            patternView.postDelayed(patternView.clearPatternRunnable, 1000L);
        }
    }

    public final void resetPattern() {
        if (this.patternView != null) {
            this.patternView.clearPattern();
        }
    }

    /**
     * Stops the message shake and unschedules the pending message task. The task is dropped, so
     * prepareErrorMessage must run again before the next error display.
     */
    @Override
    public void onLockCancelled() {
        this.messageView.clearAnimation();
        removeMessageCallbacks();
        this.clearMessageTask = null;
    }

    @Override
    public final void onPasswordSet(String password) {
        this.passwordView.setPassword(password);
    }

    @Override
    public void onPasswordUpdated(String password) {
        this.passwordView.setPassword(password);
    }

    @Override
    public final void onPasswordFull() {
        trimPassword();
    }

    @Override
    public void onPatternStarted() {
    }

    @Override
    public void onPatternProgress(int pendingIndex, int patternSize) {
    }

    @Override
    public void onLockReset() {
        this.messageView.clearAnimation();
        removeMessageCallbacks();
        this.clearMessageTask = null;
    }

    @Override
    public void onPatternCellAdded(int cellIndex) {
    }

    @Override
    public final void vibrateFeedback() {
        try {
            if (this.vibrateOnTouch && this.vibrator != null) {
                this.vibrator.vibrate(20);
            }
        } catch (Exception e) {
            LogUtil.warn("LockBaseFragment", e.getMessage());
        }
    }

    @Override
    public Menu inflateMenu(MenuInflater inflater, Menu menu) {
        return null;
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Only the action button (R.id.l8) is handled. With switching allowed, lockType 1 becomes
        // 2 and any other value becomes 1; for example, a pattern screen switches to the PIN pad.
        switch (v.getId()) {
            case R.id.l8:
                if (this.allowModeSwitch) {
                    if (this.lockSettings.lockType == 1) {
                        this.lockSettings.lockType = 2;
                    } else {
                        this.lockSettings.lockType = 1;
                    }
                    updateLockView();
                    return;
                }
                onLockCompleted();
                // clearMessageTask must be non-null here; onLockCancelled and onLockReset leave it
                // null.
                this.clearMessageTask.run();
                return;
            default:
                return;
        }
    }

    public final void bindAnimationListener() {
        // Once the shake ends, the error message task is rescheduled to run one second later.
        // Earlier pending copies are removed first, so only one stays queued.
        this.shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            final long delayMillis = 1000L;

            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                removeMessageCallbacks();
                LockFragment.this.messageView.postDelayed(LockFragment.this.clearMessageTask, this.delayMillis);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }
        });
    }

    protected final void removeMessageCallbacks() {
        this.messageView.removeCallbacks(this.clearMessageTask);
    }

    protected final void prepareErrorMessage(final int messageResId) {
        // Builds the task that shows the message and clears the current input. Because highlighted
        // is fixed at false, the text always takes skin color 4.
        this.clearMessageTask = new Runnable() {
            final int value = messageResId;
            final boolean highlighted = false;

            @Override
            public final void run() {
                // Skips the update once the fragment is detached, since the task may run after a
                // delay.
                if (getActivity() != null) {
                    LockFragment.this.messageView.setText(this.value);
                    if (this.highlighted) {
                        LockFragment.this.messageView.setTextColor(getResources().getColor(R.color.aq));
                    } else {
                        LockFragment.this.messageView.setTextColor(SkinManager.getInstance().getSkinLoader().getColor(4));
                    }
                    // Resets the input that matches the current mode: the PIN dots go back to skin
                    // color 8, or the pattern is cleared.
                    if (LockFragment.this.lockSettings.lockType == 1) {
                        LockFragment.this.resetPasswordView(8);
                    } else {
                        LockFragment.this.patternView.clearPattern();
                    }
                }
            }
        };
    }

    /**
     * Fills all four dots with the solid drawable in skin color 10, sharing one drawable instance
     * as setDotColor does.
     */
    public final void setDefaultDotColor() {
        TableRow row = (TableRow) this.dotTable.getChildAt(0);
        GradientDrawable doneDrawable = (GradientDrawable) getDrawable2(R.drawable.ca);
        doneDrawable.setColor(SkinManager.getInstance().getSkinLoader().getColor(10));
        for (int i = 0; i < 4; i++) {
            BitmapUtils.setViewBackground(row.getChildAt(i), doneDrawable);
        }
    }
}
