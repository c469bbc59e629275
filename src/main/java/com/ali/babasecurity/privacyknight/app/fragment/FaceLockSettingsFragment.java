/*
 * Settings screen for face unlock: it keeps the face lock and blink switches in the private
 * prefs.default preferences, shows up to two enrolled face images read from FaceDataStore, and
 * opens the face setup and face similarity screens. onCreate forces the face lock switch off when
 * no faces are stored, starts model loading and registers a sync receiver on the host activity,
 * which onDestroy unregisters. onResume re-reads the switch and the stored faces each time the
 * screen returns, so changes made by the setup activity or by the receiver appear there. savePref
 * and loadPref wrap every read and write of prefs.default in this class.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.facesimilarity.FaceSimilarityActivity;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.yunos.faceunlock.FaceDataStore;
import com.yunos.faceunlock.FaceModelLoader;
import com.yunos.faceunlock.SetupFaceLock;

import java.util.HashMap;

public final class FaceLockSettingsFragment extends BaseFragment {

    private View faceLockTipView;
    private View faceLockContainerView;
    private SwitchButton blinkSwitch;
    private View similarityView;
    private ImageView firstFaceImage;
    private ImageView secondFaceImage;

    //人脸解锁存储
    private FaceDataStore faceDataStore;
    //人脸解锁模型
    private FaceModelLoader faceUnlockEngine;

    //人脸数据唯一标识ID
    private String firstFaceId;
    private String secondFaceId;
    //人脸图片存储路径
    private String firstFacePath;
    private String secondFacePath;

    /**
     * Face images decoded in onResume, replaced each time a stored path decodes.
     */
    private Bitmap firstFaceBitmap;
    private Bitmap secondFaceBitmap;
    /**
     * Hidden only once a second face image decodes successfully.
     */
    private   View addFaceHint;
    /**
     * Set after the 3-second delay in onViewCreated; stops the two animations from restarting each
     * other.
     */
    private boolean animationStopped;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        faceDataStore = FaceDataStore.getInstance(getContext());
        // With no stored faces the face lock switch cannot stay on, so it is forced off before any
        // view reads it.
        if (faceDataStore.getFaceCount() <= 0) {
            savePref("facelockSwitch", false);
        }
        faceUnlockEngine = new FaceModelLoader(getContext());
        FaceModelLoader.ModelReadyListener listener = new FaceModelLoader.ModelReadyListener() {
            @Override
            public final void onModelReady(String modelPath, String facePath) {}
        };
        // Model loading starts here; the listener given leaves both the model and face paths
        // unused.
        faceUnlockEngine.loadModelFiles(listener);

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.yunos.faceunlock.NEDD_SYNC");
        // Registered on the host activity rather than the fragment, so it must be paired with the
        // unregister in onDestroy or the activity keeps a receiver pointing at a destroyed
        // fragment.
        getActivity().registerReceiver(faceSyncReceiver, mIntentFilter);

        StatisticsFacade.trackEvent("click_face_unlock_enter");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bn, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        faceLockTipView = view.findViewById(R.id.hg);

        faceLockContainerView = view.findViewById(R.id.hj);
        addFaceHint=view.findViewById(R.id.ha);
        final View animatedView=view.findViewById(R.id.hb);
        final View hintView=view.findViewById(R.id.hc);
        // Reset on every view creation so a recreated view runs the animation loop again.
        animationStopped =false;
        final Animation firstAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.a3);
        final Animation secondAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.a2);
        // The two animations chain into each other: the end of a3 starts a2 and the end of a2
        // starts a3, looping until animationStopped becomes true.
        firstAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationRepeat(Animation animation) {}

            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation) {
                if (!animationStopped){
                    animatedView.startAnimation(secondAnimation);
                }
            }
        });

        secondAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationRepeat(Animation animation) {}

            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation) {
                if (!animationStopped){
                    animatedView.startAnimation(firstAnimation);
                }
            }
        });

        // After 3000 ms the loop is told to stop and the hint is hidden; the animation already
        // running still plays to its end, only the next one is not started.
        animatedView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                animationStopped=true;
                hintView.setVisibility(View.GONE);
            }
        },3000);
        //开启动画
        animatedView.startAnimation(firstAnimation);
        blinkSwitch = (SwitchButton) view.findViewById(R.id.hi);

        // Tapping the tip row inverts the blink switch, e.g. checked true becomes false, as if the
        // switch itself had been tapped.
        faceLockTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean isChecked = blinkSwitch.checked;
                blinkSwitch.setCheckedAndNotify(!isChecked);
            }
        });


        //人脸相似度
        similarityView = view.findViewById(R.id.hk);
        similarityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FaceSimilarityActivity.class);
                getActivity().startActivity(intent);
            }
        });

        loadPref("facelockSwitch");

        boolean isBlinkSwitchChecked = loadPref("facelockBlinkSwitch");
        // The saved blink state is applied before the listener is attached, so restoring it
        // neither logs a click event nor writes the preference back.
        blinkSwitch.setChecked(isBlinkSwitchChecked);
        blinkSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(boolean checked) {
                // Logs the new state as on or off under a key equal to the event name, then
                // persists it.
                HashMap<String, String> eventParams = new HashMap<>();
                if (checked) {
                    eventParams.put("click_blink_confirm_switch", "on");
                } else {
                    eventParams.put("click_blink_confirm_switch", "off");
                }
                StatisticsFacade.trackEvent("click_blink_confirm_switch", eventParams);
                savePref("facelockBlinkSwitch", checked);
            }
        });

        firstFaceImage = (ImageView) view.findViewById(R.id.h9);
        secondFaceImage = (ImageView) view.findViewById(R.id.h_);

        // One Intent is shared by both image clicks; each click overwrites its action before
        // starting, so the setup activity receives SET_FIRST_FACE or SET_SECOND_FACE for the slot
        // tapped.
        final Intent intent = new Intent();
        intent.setClass(getContext(), SetupFaceLock.class);

        firstFaceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                intent.setAction("SET_FIRST_FACE");
                getContext().startActivity(intent);
            }
        });

        secondFaceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                intent.setAction("SET_SECOND_FACE");
                getContext().startActivity(intent);
                StatisticsFacade.trackEvent("click_add_or_replace_face");
            }
        });

    }

    boolean enabled = true;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and leave the preferences untouched.
        if (resultCode != Activity.RESULT_OK) {
           return;
        }
        switch (requestCode) {
            // Request code 1 turns face lock on and the fakecover switch off, the same pair of
            // writes the sync receiver makes when faces exist.
            case 1:
                savePref("facelockSwitch",true);
                PrefsUtils.putBoolean("pref.fakecover.switch",false).apply();
                break;
            default:
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Read on every resume so visibility follows changes made while the screen was away, e.g.
        // by the sync receiver.
        boolean isFaceLockEnabled = loadPref("facelockSwitch");
        if (faceLockTipView != null) {
            faceLockTipView.setVisibility(isFaceLockEnabled ? View.VISIBLE : View.GONE);
        }
        if (faceLockContainerView != null) {
            faceLockContainerView.setVisibility(isFaceLockEnabled ? View.VISIBLE : View.GONE);
        }

        Cursor cursor = faceDataStore.queryFaces();
        int idColumnIndex = cursor.getColumnIndex(FaceDataStore.COLUMN_FACE_ID);
        int pathColumnIndex = cursor.getColumnIndex(FaceDataStore.COLUMN_FACE_PATH);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 8 decodes each image at one eighth of its width and height, e.g. a 640x480
        // photo becomes 80x60, using one sixty-fourth of the pixels.
        options.inSampleSize = 8;
        // Only the first two rows are read: row one fills the first image, row two the second, and
        // further rows are ignored; with no rows both images keep what they showed before.
        if (cursor.moveToNext()) {
            firstFaceId = cursor.getString(idColumnIndex);
            firstFacePath = cursor.getString(pathColumnIndex);
            firstFaceBitmap = BitmapFactory.decodeFile(firstFacePath,options);
            // A path that fails to decode yields null and leaves the previous image in place.
            if (firstFaceBitmap != null) {
                firstFaceImage.setImageBitmap(firstFaceBitmap);
            }
            if (cursor.moveToNext()) {
                secondFaceId = cursor.getString(idColumnIndex);
                secondFacePath = cursor.getString(pathColumnIndex);
                secondFaceBitmap = BitmapFactory.decodeFile(secondFacePath,options);
                if (secondFaceBitmap != null) {
                    secondFaceImage.setImageBitmap(secondFaceBitmap);
                    // The add-face hint disappears only when a second face image actually decodes.
                    addFaceHint.setVisibility(View.GONE);
                } else {
                    // The second row exists but its file did not decode, so the placeholder i4 is
                    // shown.
                    secondFaceImage.setImageResource(R.drawable.i4);
                }
            }else{
                // Only one face is stored, so the second slot shows the same placeholder.
                secondFaceImage.setImageResource(R.drawable.i4);

            }
        }
        // Closed on each path through this method; no row data is kept past this call except the
        // copied ids, paths and bitmaps.
        cursor.close();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * On the NEDD_SYNC broadcast the face lock switch is recomputed from the stored face count:
     * any stored face turns it on and the fakecover switch off, none turns it off. Visible views
     * are not touched here; onResume applies the value later.
     */
    private BroadcastReceiver faceSyncReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (faceDataStore.getFaceCount() > 0) {

                PrefsUtils.putBoolean("pref.fakecover.switch", false).apply();
                savePref("facelockSwitch", true);
            } else {
                savePref("facelockSwitch", false);
            }
        }
    };

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws when the receiver is not registered; the error is logged
        // instead of failing the destroy.
        try {
            getActivity().unregisterReceiver(faceSyncReceiver);
        } catch (Exception e) {
            LogUtil.warn("FaceLockSettingsFragment", e.toString());
        }
    }

    @Override
    protected final Menu inflateMenu(MenuInflater menuInflater, Menu menu) {
        return null;
    }

    @Override
    protected final Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.d7);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * loadPref right after sees the new value.
     */
    private void savePref(String key, boolean value) {
        getContext().getSharedPreferences("prefs.default", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    /**
     * Missing keys read as false, so an unset switch counts as off.
     */
    private boolean loadPref(String key) {
        SharedPreferences prefs = getContext().getSharedPreferences("prefs.default", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

}
