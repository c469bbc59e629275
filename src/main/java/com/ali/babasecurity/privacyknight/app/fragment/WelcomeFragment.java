/*
 * Shows a welcome page whose skip button, enter button and surrounding area all close the hosting
 * activity with result code 1 and log the same analytics event. The area view forwards its click
 * to the enter button instead of repeating the handler. On Chinese-language devices it hides the
 * subtitle and recolors one phrase of the message.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.util.DeviceUtils;

public final class WelcomeFragment extends Fragment
{
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.cl, container, false);
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    View skipView = view.findViewById(R.id.km);
    // Declared final because the area listener below captures it.
    final View enterView = view.findViewById(R.id.kn);
    View areaView = view.findViewById(R.id.ki);
    skipView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        // getActivity is null once the fragment is detached, so a late click does nothing.
        Activity activity = WelcomeFragment.this.getActivity();
        if (activity != null)
        {
          // The result is set before finish so a caller that started this activity for a result
          // receives 1; both buttons report the same code, so the caller cannot tell them apart.
          activity.setResult(1);
          activity.finish();
          StatisticsFacade.trackEvent("dismiss_dialog_n_enter_app");
        }
      }
    });
    areaView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        // Forwards to enterView so the whole area behaves like the enter button.
        enterView.performClick();
      }
    });
    enterView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        Activity activity = WelcomeFragment.this.getActivity();
        if (activity != null)
        {
          activity.setResult(1);
          activity.finish();
          StatisticsFacade.trackEvent("dismiss_dialog_n_enter_app");
        }
      }
    });
    // The language is compared with "zh" ignoring case; for other languages the layout text is
    // left as it is.
    if ("zh".equalsIgnoreCase(DeviceUtils.getLanguage(getContext())))
    {
      String highlight = getString(R.string.k8);
      String message = getString(R.string.ne);
      // Both strings must be non-empty; otherwise the message view keeps its layout text and the
      // subtitle stays visible.
      if ((!TextUtils.isEmpty(highlight)) && (!TextUtils.isEmpty(message)))
      {
        TextView messageView = (TextView)view.findViewById(R.id.on);
        TextView subtitleView = (TextView)view.findViewById(R.id.oo);
        subtitleView.setVisibility(View.GONE);
        // Colors the first occurrence of the highlight. Example: message "abc XYZ def" with
        // highlight "XYZ" gives start 4 and end 7. SPAN_EXCLUSIVE_EXCLUSIVE means text inserted at
        // either edge is not colored.
        int start = message.indexOf(highlight);
        int end = start + highlight.length();
        SpannableStringBuilder spannable = new SpannableStringBuilder(message);
        spannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.cz)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageView.setText(spannable);
      }
    }
  }
}
