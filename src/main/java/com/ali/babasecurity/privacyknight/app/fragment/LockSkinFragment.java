/*
 * Shows the skin list in a RecyclerView through SkinAdapter and reacts to SkinManager callbacks.
 * The fragment registers as type and list listener in onCreate and unregisters in onDestroy;
 * onViewCreated attaches the adapter and requests the list, and onSkinListLoaded fills the adapter
 * on success. When the active skin type changes, work on the UI thread announces its name,
 * re-sorts the items and may finish the hosting activity. An options-menu entry opens a
 * multi-choice feedback dialog of skin styles whose answers are sent as one analytics event.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.adapter.SkinAdapter;
import com.ali.babasecurity.privacyknight.manager.skin.SkinItem;
import com.ali.babasecurity.privacyknight.manager.skin.SkinListListener;
import com.ali.babasecurity.privacyknight.manager.skin.SkinManager;
import com.ali.babasecurity.privacyknight.manager.skin.SkinTypeListener;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.NetworkUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class LockSkinFragment extends BaseFragment
  implements SkinTypeListener, SkinListListener
{
  /**
   * The feedback dialog, kept so its button handlers can dismiss it and onDestroy can close it if
   * it is still showing.
   */
  AlertDialog dialog;
  private View rootView = null;
  private SkinAdapter adapter = null;
  private Handler handler = null;
  private ContentObserver observer = null;
  /**
   * Option text mapped to whether that option is ticked; rebuilt with every value false each time
   * the dialog opens, so earlier answers never carry over. Duplicate option texts would share one
   * entry.
   */
  HashMap<String, Boolean> selections;

  // Name of the skin with the given type; type 0 is the built-in default skin.
  private String getSkinName(int type)
  {
    switch (type)
    {
    case 0:
      return getString(R.string.mf);
    default:
      SkinItem found = null;
      SkinAdapter skinAdapter = this.adapter;
      // A missing or empty list, or no matching type, yields an empty string; when several items
      // share a type, the first one wins.
      if ((skinAdapter.items != null) && (skinAdapter.items.size() > 0))
      {
        Iterator<SkinItem> iterator = skinAdapter.items.iterator();
        while (iterator.hasNext())
        {
          SkinItem skinItem = iterator.next();
          if (skinItem.skinType == type)
          {
            found = skinItem;
            break;
          }
        }
      }
      return found != null ? found.name : "";
    }
  }

  @Override
  public final Menu inflateMenu(MenuInflater inflater, Menu menu)
  {
    inflater.inflate(R.menu.h, menu);
    menu.findItem(R.id.vy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    {
      @Override
      public final boolean onMenuItemClick(MenuItem item)
      {
        final CharSequence[] options = getResources().getStringArray(R.array.h);
        AlertDialog.Builder builder = new AlertDialog.Builder(LockSkinFragment.this.getActivity());
        boolean[] checkedItems = new boolean[options.length];
        int i = 0;
        while (i < options.length)
        {
          checkedItems[i] = false;
          i += 1;
        }
        builder.setTitle(getString(R.string.j0));
        selections = new HashMap<>();
        int count = options.length;
        i = 0;
        while (i < count)
        {
          selections.put(options[i].toString(), Boolean.valueOf(false));
          i += 1;
        }
        builder.setMultiChoiceItems(options, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked)
          {
            selections.put(options[which].toString(), Boolean.valueOf(isChecked));
          }
        });
        builder.setPositiveButton(R.string.ms, null);
        builder.setNegativeButton(R.string.ay, null);
        dialog = builder.create();
        dialog.show();
        // getButton returns null until the dialog is shown, so this has to follow show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public final void onClick(View view)
          {
            // Replacing the button's own click listener bypasses AlertDialog's automatic
            // dismissal, so the dialog stays open unless a path below calls dismiss. If the
            // fragment is no longer added, the dialog is simply closed.
            if (!LockSkinFragment.this.isAdded())
            {
              LockSkinFragment.this.dialog.dismiss();
              return;
            }
            // Without a network connection nothing is tracked; a toast is shown and the dialog
            // closes.
            if (!NetworkUtils.isNetworkAvailable(LockSkinFragment.this.getContext()))
            {
              Toasts.showShortRes(LockSkinFragment.this.getContext(), R.string.ht);
              LockSkinFragment.this.dialog.dismiss();
              return;
            }
            Iterator<Boolean> iterator = LockSkinFragment.this.selections.values().iterator();
            // The submit goes ahead when at least one option is ticked; otherwise a toast is shown
            // and the dialog stays open for another choice.
            boolean anySelected = false;
            while (iterator.hasNext())
              if (iterator.next().booleanValue())
                anySelected = true;
            if (anySelected)
            {
              StringBuilder submitData = new StringBuilder();
              // Reads options 0 to 5 by position, so the string array must hold at least six
              // entries in this order. Example: ticking only the second and fourth gives
              // "sex_hot:false metal_feel:true romantic:false rainbow:true fruit_sweet:false
              // nature_scenery:false".
              submitData.append("sex_hot:").append(String.valueOf(LockSkinFragment.this.selections.get(options[0]))).append(" metal_feel:").append(String.valueOf(LockSkinFragment.this.selections.get(options[1]))).append(" romantic:").append(String.valueOf(LockSkinFragment.this.selections.get(options[2]))).append(" rainbow:").append(String.valueOf(LockSkinFragment.this.selections.get(options[3]))).append(" fruit_sweet:").append(String.valueOf(LockSkinFragment.this.selections.get(options[4]))).append(" nature_scenery:").append(String.valueOf(LockSkinFragment.this.selections.get(options[5])));
              Map<String, String> event = new HashMap<>(3);
              event.put("skin_submit_data", submitData.toString());
              event.put("country_code", DeviceUtils.getCountry(LockSkinFragment.this.getContext()));
              event.put("theme_feedback_resource", "FeedbackButton");
              StatisticsFacade.trackEvent("skin_empty_submit", event);
              Toasts.showShortRes(LockSkinFragment.this.getContext(), R.string.mu);
              LockSkinFragment.this.dialog.dismiss();
            }
            else
            {
              Toasts.showShortRes(LockSkinFragment.this.getContext(), R.string.mt);
            }
          }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public final void onClick(View view)
          {
            dialog.dismiss();
          }
        });
        return true;
      }
    });
    return menu;
  }

  @Override
  public final Drawable getIcon()
  {
    return getActivity().getResources().getDrawable(R.drawable.j2);
  }

  @Override
  public final String getTitle()
  {
    return getActivity().getResources().getString(R.string.b5);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    this.adapter = new SkinAdapter(getActivity());
    this.adapter.mode = 0;
    // These registrations are paired with the removals in onDestroy, which undo exactly these two
    // calls.
    SkinManager.getInstance().addTypeListener(this);
    SkinManager.getInstance().addListListener(this);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.rootView = inflater.inflate(R.layout.c5, container, false);
    return this.rootView;
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    RecyclerView recyclerView = (RecyclerView) this.rootView.findViewById(R.id.lf);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(this.adapter);
    // Requested after the adapter is attached; the fragment, registered as list listener in
    // onCreate, receives the outcome in onSkinListLoaded.
    SkinManager.getInstance().getSkinList(true);
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();
    // Dismissed here so the feedback dialog does not outlive the fragment.
    if ((this.dialog != null) && (this.dialog.isShowing()))
      this.dialog.dismiss();
    SkinManager.getInstance().removeTypeListener(this);
    SkinManager.getInstance().removeListListener(this);
  }

  @Override
  public final void onResume()
  {
    super.onResume();
  }

  @Override
  public final void onSkinListLoaded(int requestType, int resultCode, List<SkinItem> items)
  {
    // Only a successful (result code 0), non-empty list replaces the adapter contents; failures
    // and empty lists leave the current items shown, and requestType is not consulted.
    if ((resultCode == 0) && (items != null) && (items.size() > 0))
      this.adapter.setItems(items);
  }

  @Override
  public final void onSkinTypeChanged(final int skinType)
  {
    // Posted to the UI thread because it touches views and the adapter; the checks inside run
    // again because the fragment may be detached by the time the runnable executes.
    getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public final void run()
      {
        if ((!LockSkinFragment.this.isAdded()) || (LockSkinFragment.this.getActivity() == null))
          return;
        try
        {
          Toasts.showShort(LockSkinFragment.this.getActivity(), LockSkinFragment.this.getString(R.string.mg, LockSkinFragment.this.getSkinName(skinType)));
          SkinAdapter skinAdapter = LockSkinFragment.this.adapter;
          if ((skinAdapter.items != null) && (skinAdapter.items.size() > 0))
          {
            // Sorted with SkinItem's own ordering, then the whole list is redrawn.
            Collections.sort(skinAdapter.items);
            skinAdapter.notifyDataSetChanged();
          }
          Intent intent = LockSkinFragment.this.getActivity().getIntent();
          // When the activity was opened with LOCK_SCREEN_CHANGE_SKIN set, it finishes once the
          // change has been announced.
          if ((intent != null) && (intent.getBooleanExtra("LOCK_SCREEN_CHANGE_SKIN", false)))
            LockSkinFragment.this.getActivity().finish();
        }
        catch (Exception e)
        {
          // Any exception in the block is logged and kept from propagating out of the runnable.
          LogUtil.error("LockSkinFragment", e.toString());
        }
      }
    });
  }
}
