/*
 * Presents four lock modes (pattern/PIN, fingerprint, face and fake cover) as rows whose
 * checkboxes cannot be tapped directly. A row click checks its own box and unchecks the rest of
 * checkBoxes; each checkbox's change listener then persists that mode's switch, so one click can
 * write several preferences. The face and fake-cover rows first divert to their setup screens when
 * no face is enrolled or no cover has been chosen. onResume reloads the three stored switches and
 * derives the pattern box from them; since setChecked fires change listeners whenever the state
 * differs, restoring a value also replays that listener's side effects.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.ali.babasecurity.applock.fingerprint.FingerprintSupport;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.ChooseFakeCoverActivity;
import com.ali.babasecurity.privacyknight.app.activity.DefaultLockSettingsActivity;
import com.ali.babasecurity.privacyknight.app.activity.FaceLockSettingsActivity;
import com.ali.babasecurity.privacyknight.app.activity.FeatureGuideActivity;
import com.ali.babasecurity.privacyknight.app.activity.dialog.DialogActivity;
import com.ali.babasecurity.privacyknight.app.face.FaceUnlockManager;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.yunos.faceunlock.FaceDataStore;
import com.yunos.faceunlock.FaceLockUtil;
import com.yunos.faceunlock.SetupFaceLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class LockSettingsFragment2 extends BaseFragment
{
  /**
   * The four lock checkboxes in the order pattern, fingerprint, face, fake cover; each row handler
   * walks this list, checking the clicked box and unchecking all the others.
   */
  private ArrayList<CheckBox> checkBoxes;
  private View faceRow;
  private View faceSettings;
  /**
   * Source of the enrolled-face count; a count of zero or less sends face actions to setup instead
   * of enabling the lock.
   */
  private FaceDataStore faceLockManager;
  private View fakeCoverRow;
  private View fakeCoverSettings;
  private CheckBox faceCheck;
  private CheckBox fakeCoverCheck;
  private CheckBox fingerprintCheck;
  private View fingerprintRow;
  private CheckBox patternCheck;
  private View patternRow;
  private View patternSettings;

  @Override
  protected final Menu inflateMenu(MenuInflater inflater, Menu menu)
  {
    return null;
  }

  @Override
  protected final Drawable getIcon()
  {
    return getActivity().getResources().getDrawable(R.drawable.j2);
  }

  @Override
  protected final String getTitle()
  {
    return getString(R.string.gn);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Obtained here, before the view exists, so the face handlers registered in onViewCreated can
    // use it.
    this.faceLockManager = FaceDataStore.getInstance(getContext());
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.cm, container, false);
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    // The views used here are set in onViewCreated, which runs before onResume. The face switch
    // lives in its own preferences file opened with MODE_MULTI_PROCESS, the same file and mode the
    // face listener writes to.
    boolean fingerprintEnabled = PrefsUtils.getBoolean("pref.fingerprint.switch", false);
    boolean faceEnabled = getContext().getSharedPreferences("prefs.default", Context.MODE_MULTI_PROCESS).getBoolean("facelockSwitch", false);
    boolean fakeCoverEnabled = PrefsUtils.getBoolean("pref.fakecover.switch", false);
    // Each setChecked here runs the matching change listener only when the state actually changes;
    // turning faceCheck on this way runs the face listener in full, as if the user had switched
    // it.
    this.fakeCoverCheck.setChecked(fakeCoverEnabled);
    this.faceCheck.setChecked(faceEnabled);
    this.fingerprintCheck.setChecked(fingerprintEnabled);
    // Pattern/PIN is the fallback when no other lock type is enabled
    if ((!fingerprintEnabled) && (!faceEnabled) && (!fakeCoverEnabled))
      this.patternCheck.setChecked(true);
    else
      this.patternCheck.setChecked(false);
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // The fingerprint rows are made visible only on supported hardware, and the exposure is
    // counted with an analytics event each time the view is created.
    if (FingerprintSupport.isSupported(getActivity()))
    {
      view.findViewById(R.id.p0).setVisibility(View.VISIBLE);
      view.findViewById(R.id.p3).setVisibility(View.VISIBLE);
      StatisticsFacade.trackEvent("show_fingerprint_option");
    }
    if (FaceLockUtil.isSupportFaceLock())
    {
      // Same for the face rows when face lock is supported.
      view.findViewById(R.id.ou).setVisibility(View.VISIBLE);
      view.findViewById(R.id.oz).setVisibility(View.VISIBLE);
    }
    this.patternRow = view.findViewById(R.id.oq);
    this.fingerprintRow = view.findViewById(R.id.p1);
    this.faceRow = view.findViewById(R.id.ov);
    this.fakeCoverRow = view.findViewById(R.id.p5);
    // These row listeners read checkBoxes, the checkboxes, faceSettings and fakeCoverSettings,
    // which are all assigned further down in this method; that works because a click can only
    // arrive after onViewCreated returns.
    this.patternRow.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        // Clicking an already selected row does nothing, so the analytics event counts only real
        // switches. Example: with face checked, a pattern-row click checks patternCheck and
        // unchecks faceCheck, whose listener then runs its switch-off path.
        if (!LockSettingsFragment2.this.patternCheck.isChecked())
        {
          StatisticsFacade.trackEvent("check_pattern_pin_lock");
          Iterator<CheckBox> iterator = LockSettingsFragment2.this.checkBoxes.iterator();
          while (iterator.hasNext())
          {
            CheckBox checkBox = iterator.next();
            if (checkBox == LockSettingsFragment2.this.patternCheck)
              checkBox.setChecked(true);
            else
              checkBox.setChecked(false);
          }
        }
      }
    });
    this.fingerprintRow.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        if (!LockSettingsFragment2.this.fingerprintCheck.isChecked())
        {
          StatisticsFacade.trackEvent("check_fingerprint_lock");
          Iterator<CheckBox> iterator = LockSettingsFragment2.this.checkBoxes.iterator();
          while (iterator.hasNext())
          {
            CheckBox checkBox = iterator.next();
            if (checkBox == LockSettingsFragment2.this.fingerprintCheck)
              checkBox.setChecked(true);
            else
              checkBox.setChecked(false);
          }
        }
      }
    });
    this.faceRow.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        if (!LockSettingsFragment2.this.faceCheck.isChecked())
        {
          StatisticsFacade.trackEvent("check_face_lock");
          // With no faces enrolled, the click is forwarded to the face settings entry, which opens
          // the feature guide, and the checkboxes stay as they were.
          if (LockSettingsFragment2.this.faceLockManager.getFaceCount() <= 0)
          {
            LockSettingsFragment2.this.faceSettings.performClick();
            return;
          }
          Iterator<CheckBox> iterator = LockSettingsFragment2.this.checkBoxes.iterator();
          while (iterator.hasNext())
          {
            CheckBox checkBox = iterator.next();
            if (checkBox == LockSettingsFragment2.this.faceCheck)
              checkBox.setChecked(true);
            else
              checkBox.setChecked(false);
          }
        }
      }
    });
    this.fakeCoverRow.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        if (!LockSettingsFragment2.this.fakeCoverCheck.isChecked())
        {
          StatisticsFacade.trackEvent("check_disguise_cover");
          // A stored cover choice of -1, which is also the default when none was ever saved, leads
          // to the cover chooser instead of enabling the mode.
          if (PrefsUtils.getInt("pref.fakecover.switch_which", -1) == -1)
          {
            LockSettingsFragment2.this.fakeCoverSettings.performClick();
            return;
          }
          Iterator<CheckBox> iterator = LockSettingsFragment2.this.checkBoxes.iterator();
          while (iterator.hasNext())
          {
            CheckBox checkBox = iterator.next();
            if (checkBox == LockSettingsFragment2.this.fakeCoverCheck)
              checkBox.setChecked(true);
            else
              checkBox.setChecked(false);
          }
        }
      }
    });
    this.checkBoxes = new ArrayList<>();
    this.patternCheck = ((CheckBox)view.findViewById(R.id.or));
    this.checkBoxes.add(this.patternCheck);
    this.fingerprintCheck = ((CheckBox)view.findViewById(R.id.p2));
    this.checkBoxes.add(this.fingerprintCheck);
    this.faceCheck = ((CheckBox)view.findViewById(R.id.ow));
    this.checkBoxes.add(this.faceCheck);
    this.fakeCoverCheck = ((CheckBox)view.findViewById(R.id.p6));
    this.checkBoxes.add(this.fakeCoverCheck);
    // Taps on the boxes themselves are disabled so every change goes through the row handlers,
    // which apply the single selection and the setup detours.
    this.patternCheck.setClickable(false);
    this.faceCheck.setClickable(false);
    this.fingerprintCheck.setClickable(false);
    this.fakeCoverCheck.setClickable(false);
    // The pattern box persists nothing; whether pattern/PIN is active is inferred in onResume from
    // the other three switches all being off.
    this.patternCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public final void onCheckedChanged(CompoundButton button, boolean isChecked)
      {
      }
    });
    this.fingerprintCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public final void onCheckedChanged(CompoundButton button, boolean isChecked)
      {
        // apply() writes asynchronously; onResume reads this key back through PrefsUtils.
        PrefsUtils.putBoolean("pref.fingerprint.switch", isChecked).apply();
      }
    });
    this.faceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public final void onCheckedChanged(CompoundButton button, boolean isChecked)
      {
        // Builds only the analytics payload; the lock state itself is handled after the survey
        // check.
        HashMap<String, String> event = new HashMap<>();
        if (isChecked)
        {
          event.put("click_face_unlock_switch", "on");
        }
        else
        {
          event.put("click_face_unlock_switch", "off");
          // The survey flag defaults to true and is cleared right after the first display, so
          // DialogActivity opens on the first switch-off only.
          if (PrefsUtils.getBoolean("show_facelock_survey", true))
          {
            DialogActivity.start(LockSettingsFragment2.this.getContext());
            PrefsUtils.putBoolean("show_facelock_survey", false).apply();
          }
        }
        StatisticsFacade.trackEvent("click_face_unlock_switch", event);
        // With at least one enrolled face, FaceUnlockManager is started or stopped to match, and
        // the switch is saved in the multi-process file that onResume reads.
        if (LockSettingsFragment2.this.faceLockManager.getFaceCount() > 0)
        {
          if (isChecked)
            FaceUnlockManager.getInstance().start();
          else
            FaceUnlockManager.getInstance().stop();
          LockSettingsFragment2.this.getContext().getSharedPreferences("prefs.default", Context.MODE_MULTI_PROCESS).edit().putBoolean("facelockSwitch", isChecked).apply();
          return;
        }
        if (LockSettingsFragment2.this.faceLockManager.getFaceCount() >= 5)
        {
          Toast.makeText(LockSettingsFragment2.this.getContext(), R.string.h6, Toast.LENGTH_LONG).show();
          return;
        }
        // Otherwise, in either direction of change, nothing is saved and the face setup screen is
        // launched; startActivityForResult runs on the host activity with request code 1, so the
        // result is delivered to the activity rather than this fragment.
        Intent intent = new Intent();
        intent.setClass(LockSettingsFragment2.this.getActionBarActivity(), SetupFaceLock.class);
        LockSettingsFragment2.this.getActivity().startActivityForResult(intent, 1);
      }
    });
    this.fakeCoverCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public final void onCheckedChanged(CompoundButton button, boolean isChecked)
      {
        PrefsUtils.putBoolean("pref.fakecover.switch", isChecked).apply();
      }
    });
    this.patternSettings = view.findViewById(R.id.ot);
    this.faceSettings = view.findViewById(R.id.oy);
    this.fakeCoverSettings = view.findViewById(R.id.p8);
    this.patternSettings.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        StatisticsFacade.trackEvent("set_pattern_pin_lock");
        Intent intent = new Intent(LockSettingsFragment2.this.getContext(), DefaultLockSettingsActivity.class);
        LockSettingsFragment2.this.getActivity().startActivity(intent);
      }
    });
    this.faceSettings.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        StatisticsFacade.trackEvent("set_face_lock");
        // Enrolled faces lead to the face settings screen; with none, the feature guide opens with
        // the extra feature set to 6.
        if (LockSettingsFragment2.this.faceLockManager.getFaceCount() > 0)
        {
          Intent settingsIntent = new Intent(LockSettingsFragment2.this.getContext(), FaceLockSettingsActivity.class);
          LockSettingsFragment2.this.getActivity().startActivity(settingsIntent);
          return;
        }
        Intent guideIntent = new Intent(LockSettingsFragment2.this.getContext(), FeatureGuideActivity.class);
        guideIntent.putExtra("feature", 6);
        LockSettingsFragment2.this.getActivity().startActivity(guideIntent);
      }
    });
    this.fakeCoverSettings.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        StatisticsFacade.trackEvent("set_disguise_cover");
        Intent intent = new Intent(LockSettingsFragment2.this.getContext(), ChooseFakeCoverActivity.class);
        LockSettingsFragment2.this.getActivity().startActivity(intent);
      }
    });
  }
}
