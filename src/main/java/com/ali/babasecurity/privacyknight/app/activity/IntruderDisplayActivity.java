/*
 * Shows a captured intruder photo named by the MAIN_SELFIE extra and, under it, one action button
 * whose role is chosen at creation. onCreate reads the extras and closes at once when there is no
 * photo name. It then loads the image from the camera storage folder with Glide and closes the
 * page if that load fails. With an OTHER_PACKAGE_NAMES list it also fills a row of app icons and a
 * see-more button; without one the icon row is hidden. The action is picked in a fixed order:
 * rating prompt, feature guide, intruder list or hidden action, then the settings page, with
 * isSelfIntruder and isHiddenDoorEnabled feeding the third test.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fivestars.FiveStarsHelper;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraController;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.StorageUtils;
import com.yunos.faceunlock.FaceDataStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the intruder photo.
 */
public class IntruderDisplayActivity extends BaseActivity {

    private static final String TAG = IntruderDisplayActivity.class.getSimpleName();
    private ImageView photoView;
    private LinearLayout packageIconLayout;
    private TextView actionText;
    private View actionContainer;

    /**
     * Photo file name relative to CameraController.storageDirectory; a missing or empty name makes
     * onCreate finish before any layout is set.
     */
    private String mainSelfie;
    /**
     * Package names whose icons fill the icon row, one per child slot; null or an empty array
     * hides the row.
     */
    private String[] otherPackageNames;

    /**
     * Counters tested by the action choice: the feature guide is offered while tipShownCount is at
     * most 3, and the settings action is passed over once hiddenDoorTipCount is above 3.
     */
    int tipShownCount = 0;
    int hiddenDoorTipCount = 0;
    /**
     * Stored face count from FaceDataStore, read in onCreate; the feature guide is offered only
     * while it is 0 or less.
     */
    int intruderCount = 0;
    boolean isSpecialBuild = false;
    String packageName = "";
    /**
     * Package the shown photo was taken on, from the PACKAGE_NAME extra; isSelfIntruder compares
     * it with packageName.
     */
    String intruderPackage;

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Get the bundles data
        Intent intent = getIntent();
        // A null intent leaves every extra null, so the empty check below closes the page.
        if (intent != null) {
            mainSelfie = intent.getStringExtra("MAIN_SELFIE");
            otherPackageNames = intent.getStringArrayExtra("OTHER_PACKAGE_NAMES");
            intruderPackage = intent.getStringExtra("PACKAGE_NAME");
        }

        if (TextUtils.isEmpty(mainSelfie)) {
            finish();
            return;
        }

        intruderCount = FaceDataStore.getInstance(this).getFaceCount();
        isSpecialBuild = DeviceUtils.getChannel(this).equals("212200");
        // Compared against intruderPackage in isSelfIntruder.
        packageName = getPackageName();

        setContentView(R.layout.cg);

        photoView = (ImageView)findViewById(R.id.g4);
        actionContainer = findViewById(R.id.oe);
        actionText = (TextView)findViewById(R.id.of);

        // Close button: ends the page without starting anything else.
        findViewById(R.id.ig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntruderDisplayActivity.this.finish();
            }
        });

        // Load the intruder photo; the page closes if loading fails
        Glide.with(this).load(new File(CameraController.storageDirectory + File.separatorChar + mainSelfie))
                .listener(new RequestListener<File, GlideDrawable>() {
                    // Returning false lets Glide put the drawable into photoView as usual; disk
                    // and memory caching are turned off below, so each visit reads the file again.
                    @Override
                    public final boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }

                    // The page is told to finish, and returning false leaves Glide's own failure
                    // handling on the target in place.
                    @Override
                    public final boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                        IntruderDisplayActivity.this.finish();
                        return false;
                    }
                }).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(photoView);

        // Branch with extra apps: shows the icon row and its see-more button, then picks the
        // action text's role.
        if (otherPackageNames != null && otherPackageNames.length > 0) {
            findViewById(R.id.ih).setVisibility(View.VISIBLE);
            packageIconLayout = (LinearLayout)findViewById(R.id.od);
            packageIconLayout.setVisibility(View.VISIBLE);
            // See-more needs mounted external storage; otherwise it only shows a toast and the
            // page stays open.
            findViewById(R.id.oc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!StorageUtils.isExternalStorageMounted()) {
                        Toasts.showShortRes(IntruderDisplayActivity.this, R.string.g6);
                    } else {
                        StatisticsFacade.trackEvent("intruder_click_seemore");
                        Intent intent = new Intent(IntruderDisplayActivity.this, IntruderDetectionActivity.class);
                        startActivity(intent);
                        IntruderDisplayActivity.this.finish();
                    }
                }
            });
            // Rating prompt: the first choice whenever FiveStarsHelper allows it.
            if (FiveStarsHelper.canShowIntruderButton(this)) {
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String,String> map = new HashMap<String,String>();
                        map.put("rate_us_place","IntruderPage");
                        StatisticsFacade.trackEvent("click_rate_us", map);
                        FiveStarsHelper.startFiveStarsTips(IntruderDisplayActivity.this);
                        IntruderDisplayActivity.this.finish();
                        // Turns off the pref flag named for this button after finish() has been
                        // requested; apply() writes it in the background.
                        PrefsUtils.putBoolean("pref.show_intruder_five_stars_btn", false).apply();

                        FiveStarsHelper.markGpJumped();
                    }
                });
                findViewById(R.id.oc).setVisibility(View.VISIBLE);
                actionText.setText(getString(R.string.g4));
            } else if (tipShownCount <= 3 && intruderCount <= 0) {
                findViewById(R.id.oc).setVisibility(View.VISIBLE);
                actionText.setText(getString(R.string.g_));
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IntruderDisplayActivity.this, FeatureGuideActivity.class);
                        intent.putExtra("feature", 6);
                        startActivity(intent);
                        IntruderDisplayActivity.this.finish();
                    }
                });
            } else if (hiddenDoorTipCount > 3 || !isSelfIntruder() || isHiddenDoorEnabled()) {
                findViewById(R.id.oc).setVisibility(View.INVISIBLE);
                actionText.setText(getString(R.string.k2));
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!StorageUtils.isExternalStorageMounted()) {
                            Toasts.showShortRes(IntruderDisplayActivity.this, R.string.g6);
                        } else {
                            StatisticsFacade.trackEvent("intruder_click_seemore");
                            Intent intent = new Intent(IntruderDisplayActivity.this, IntruderDetectionActivity.class);
                            startActivity(intent);
                            IntruderDisplayActivity.this.finish();
                        }
                    }
                });
            } else {
                // Only case left: a photo from this app's own lock with the hidden door off. The
                // action opens settings page type 3, and unlike the other actions it leaves this
                // page open.
                findViewById(R.id.oc).setVisibility(View.VISIBLE);
                actionText.setText(getString(R.string.ga));
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IntruderDisplayActivity.this, PreferenceSettingActivity.class);
                        intent.putExtra("prefType", 3);
                        startActivity(intent);
                    }
                });
            }

            // Walks the layout's icon slots, not the name list: with 4 slots and 2 names, slots 0
            // and 1 get icons while 2 and 3 turn invisible, and names beyond the slot count are
            // never shown.
            for (int idx = 0 ; idx < packageIconLayout.getChildCount() ; idx++) {
                if (idx < otherPackageNames.length) {
                    Pair pair = PackageContainer.getInstance().getLabelAndIcon(otherPackageNames[idx]);
                    // A package with no known icon, or a slot that is not an ImageView, keeps the
                    // layout's default image.
                    if (pair != null && pair.second != null) {
                        Drawable drawable = (Drawable) pair.second;
                        View view = packageIconLayout.getChildAt(idx);
                        if (view instanceof ImageView) {
                            ((ImageView)view).setImageDrawable(drawable);
                        }
                    }
                } else {
                    View view = packageIconLayout.getChildAt(idx);
                    view.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // No extra apps: the icon row and its header are removed, and the same choice order
            // drives actionContainer instead of the see-more button.
            findViewById(R.id.ih).setVisibility(View.GONE);
            findViewById(R.id.od).setVisibility(View.GONE);
            if (FiveStarsHelper.canShowIntruderButton(this)) {
                actionContainer.setVisibility(View.VISIBLE);
                actionText.setText(getString(R.string.g4));
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String,String> map = new HashMap<String,String>();
                        map.put("rate_us_place","IntruderPage");
                        StatisticsFacade.trackEvent("click_rate_us", map);
                        FiveStarsHelper.startFiveStarsTips(IntruderDisplayActivity.this);
                        IntruderDisplayActivity.this.finish();
                        PrefsUtils.putBoolean("pref.show_intruder_five_stars_btn", false).apply();

                        FiveStarsHelper.markGpJumped();
                    }
                });
            } else if (tipShownCount <= 3 && intruderCount <= 0) {
                actionContainer.setVisibility(View.VISIBLE);
                actionText.setText(getString(R.string.g_));
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IntruderDisplayActivity.this, FeatureGuideActivity.class);
                        intent.putExtra("feature", 6);
                        startActivity(intent);
                        IntruderDisplayActivity.this.finish();
                    }
                });
            } else if (hiddenDoorTipCount > 3 || !isSelfIntruder() || isHiddenDoorEnabled()) {
                // Here the whole action area is removed rather than turned into a see-more link.
                actionContainer.setVisibility(View.GONE);
            } else {
                actionContainer.setVisibility(View.VISIBLE);
                actionText.setText(getString(R.string.ga));
                actionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IntruderDisplayActivity.this, PreferenceSettingActivity.class);
                        intent.putExtra("prefType", 3);
                        startActivity(intent);
                    }
                });
            }
        }

        // Counted on every create that got past the photo-name check, even if the image load later
        // fails and closes the page.
        StatisticsFacade.trackEvent("show_intruder_photo");
    }

    /**
     * True when the photo was taken on this app's own lock screen (PACKAGE_NAME extra equal to this
     * app's package name); false for a missing extra.
     */
    private boolean isSelfIntruder() {
        return intruderPackage != null ? intruderPackage.equals(packageName) : false;
    }

    /**
     * Reads the enabled state of the HiddenDoorPhoneActivity-Phone component. Any state other than
     * DISABLED and DEFAULT counts as on, so a component still at its manifest default reads as off
     * whatever the manifest declares.
     */
    private boolean isHiddenDoorEnabled() {
        PackageManager pm = getPackageManager();
        int state = pm.getComponentEnabledSetting(new ComponentName(this,
                "com.ali.babasecurity.privacyknight.app.activity.HiddenDoorPhoneActivity-Phone"));
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() current, but the extras are read only in onCreate, so the shown photo
        // does not change here.
        setIntent(intent);
    }

}
