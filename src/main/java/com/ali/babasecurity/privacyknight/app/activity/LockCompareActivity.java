/*
 * Shows the lock screen for a locked app by placing a fresh LockScreenFragment in the container
 * and painting skin-based backgrounds. onCreate checks the intent, may start a service of another
 * installed package, then defers background loading to a posted task. The activity registers as a
 * skin listener in onCreate and unregisters in onDestroy; on each skin change it repaints and
 * swaps in a new fragment. With face lock enabled it leaves the content background alone and skips
 * the exit animation.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.LockScreenFragment;
import com.ali.babasecurity.privacyknight.manager.skin.SkinManager;
import com.ali.babasecurity.privacyknight.manager.skin.SkinTypeListener;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.util.BitmapLoader;
import com.ali.babasecurity.util.IntentChecker;
import com.yunos.faceunlock.FaceLockUtil;

public class LockCompareActivity extends ActionBarActivity implements SkinTypeListener {

    private final static String TAG = LockCompareActivity.class.getSimpleName();
    private boolean isFaceLockEnabled = false;

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start time for the timing log at the end of onCreate, taken before super.onCreate so
        // that call is counted too.
        long time = System.currentTimeMillis();
        LogUtil.error("gzw", "oncreate activity");
        super.onCreate(savedInstanceState);
        // An intent that IntentChecker rejects closes the page before the fragment, background or
        // skin listener are set up.
        if (!IntentChecker.isValid(getIntent())) {
            finish();
            return;
        }
        // Read once here; both the posted background task and finish() use this value.
        isFaceLockEnabled = FaceLockUtil.isFacelockEnabled(this);
        // Runs only when PackageContainer knows that package; the service is started by explicit
        // component, and any failure is logged and ignored.
        if (PackageContainer.getInstance().getLabelAndIcon("com.mobile.indiapp") != null) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.mobile.indiapp", "com.mobile.indiapp.service.NineAppsService"));
                startService(intent);
            } catch (Exception e) {
                LogUtil.error(TAG, e.toString());
            }
        }
        replaceFragment();
        footerView.setBackgroundColor(
                SkinManager.getInstance().getSkinLoader().getColor(3));
        // Posted to the decor view so the bitmap work runs on the main thread after onCreate
        // returns instead of delaying it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                int type = SkinManager.getInstance().getCurrentSkinType();
                try {
                    if (!isFaceLockEnabled) {
                        // Skin type 0 stacks the BitmapLoader image under the color overlay; other
                        // types use the skin loader's drawable 4.
                        if (type == 0) {
                            Bitmap bm = BitmapLoader.loadBitmap(LockCompareActivity.this);
                            Drawable[] layers = {BitmapUtils.bitmapToDrawable(LockCompareActivity.this, bm)
                                    , getResources().getDrawable(R.color.v)};
                            LayerDrawable dr = new LayerDrawable(layers);
                            BitmapUtils.setViewBackground(contentRoot, dr);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                contentRoot.setBackground(SkinManager.getInstance().getSkinLoader().getDrawable(4));
                            } else {
                                contentRoot.setBackgroundDrawable(SkinManager.getInstance().getSkinLoader().getDrawable(4));
                            }
                        }
                    }
                } catch (Exception e1) {
                    // Any failure while loading falls back to the skin's drawable 4, guarded
                    // against a null content root.
                    e1.printStackTrace();
                    if (contentRoot != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            contentRoot.setBackground(SkinManager.getInstance().getSkinLoader().getDrawable(4));
                        } else {
                            contentRoot.setBackgroundDrawable(SkinManager.getInstance().getSkinLoader().getDrawable(4));
                        }
                    }
                }
            }
        });
        SkinManager.getInstance().addTypeListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            footerView.setElevation(0);
        }
        LogUtil.debug("time", "activity LockCompareActivity onCreate time is: " + (System.currentTimeMillis() - time) + "ms");
    }

    /**
     * Does nothing once the activity is finishing; commitAllowingStateLoss lets the commit go
     * through even after state has been saved.
     */
    private void replaceFragment() {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            LockScreenFragment lockScreenFragment = new LockScreenFragment();
            trans.replace(fragmentContainer.getId(), lockScreenFragment);
            trans.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the locked app through IntentChecker and closes the lock page, without the
        // default back handling.
        IntentChecker.exitLockedApp(this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.error("gzw", "onNewIntent activity");
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Repaints with drawable 4 for every skin type, without the bitmap layering onCreate uses for
     * type 0, then replaces the fragment with a new one.
     */
    @Override
    public void onSkinTypeChanged(int skinType) {
        footerView.setBackgroundColor(SkinManager.getInstance().getSkinLoader().getColor(3));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            contentRoot.setBackground(SkinManager.getInstance().getSkinLoader().getDrawable(4));
        } else {
            contentRoot.setBackgroundDrawable(
                    SkinManager.getInstance().getSkinLoader().getDrawable(4));
        }
        replaceFragment();
    }

    @Override
    public void finish() {
        super.finish();
        // The custom exit animation applies only when face lock is off.
        if (!isFaceLockEnabled) {
            overridePendingTransition(R.anim.an, R.anim.ap);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the addTypeListener call made in onCreate.
        SkinManager.getInstance().removeTypeListener(this);
    }
}
