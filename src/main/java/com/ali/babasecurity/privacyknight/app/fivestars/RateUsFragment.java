/*
 * Shows the rate-us dialog inside FiveStarsActivity. The five_stars_state extra (1 to 5) picks the
 * message and the analytics place. States 4 and 5 also use the counter and time keys that
 * FiveStarsHelper.showFiveStars reads. The rate button records -2, sets the jump flag and plays
 * the exit animation, whose end starts the store tips and closes the host. Close, or a tap on the
 * dialog, stores the current time and closes at once.
 */
package com.ali.babasecurity.privacyknight.app.fivestars;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.AppStoreUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public final class RateUsFragment extends Fragment {

    /**
     * dialogType is always "dialog old". ratePlace stays null for any state outside 1 to 5, and
     * HashMap accepts that null value.
     */
    private String dialogType;
    private String ratePlace;
    /**
     * Set by onAttach and cleared by onDetach, so the delayed animation callback can tell whether
     * the host is still its activity.
     */
    private boolean attached;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.by, container, false);
        return v;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final int fiveStarsState = getActivity().getIntent().getIntExtra("five_stars_state", -1);
        // finish() does not return early. The setup below still runs with -1, which matches no
        // case.
        if (fiveStarsState == -1) {
            getActivity().finish();
        }

        final Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.a7);
        final Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.a8);

        TextView title = (TextView) view.findViewById(R.id.kl);
        final TextView content = (TextView) view.findViewById(R.id.kk);
        final View dialog = view.findViewById(R.id.ki);
        final View oldDialogLayout = view.findViewById(R.id.kj);
        View rateUsButton = view.findViewById(R.id.km);
        final View closeButton = view.findViewById(R.id.kn);

        oldDialogLayout.setVisibility(View.VISIBLE);
        dialogType = "dialog old";
        rateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Map<String, String> exceptionMap = new HashMap<>();
                // The param value joins three flags, for example "true|false|true" for Play Store
                // present, no account and network up.
                String gpAvailable = PackageContainer.getInstance().getLabelAndIcon("com.android.vending") != null ? "true" : "false";
                String hasGpAccount = AppStoreUtils.getGoogleAccount() != null ? "true" : "false";
                String hasNetwork = NetworkUtils.isNetworkAvailable(getActivity()) ? "true" : "false";
                exceptionMap.put("rate_us_place", ratePlace);
                exceptionMap.put("rate_us_dialog_type", dialogType);
                exceptionMap.put("rate_us_param", gpAvailable + "|" + hasGpAccount + "|" + hasNetwork);
                StatisticsFacade.trackEvent("click_rate_us", exceptionMap);

                // For states 4 and 5, the -2 lands on the key showFiveStars checks, which blocks
                // later prompts. Other states write the not-now key instead.
                if (fiveStarsState == 4 || fiveStarsState == 5) {
                    PrefsUtils.putLong("pref.pref_key_rate_5_stars_out_dialog_time", -2L);
                    PrefsUtils.commitPending();
                } else {
                    PrefsUtils.putLong("pref.rate_5_stars_not_now_time", -2L);
                    PrefsUtils.commitPending();
                }

                FiveStarsHelper.markGpJumped();

                // The rest of the rate flow runs in the out animation's onAnimationEnd.
                dialog.startAnimation(out);
            }
        });

        title.setText(R.string.er);

        switch (fiveStarsState) {
            case 1:
                content.setText(R.string.ku);
                ratePlace = "Intruder Dialog";
                break;
            case 2:
                content.setText(R.string.jd);
                ratePlace = "Safe Box Dialog";
                break;
            case 3:
                content.setText(R.string.j7);
                ratePlace = "Cleaner Dialog";
                break;
            case 4:
                content.setText(R.string.a_);
                ratePlace = "App Lock Dialog";
                break;
            case 5:
                content.setText(R.string.as);
                ratePlace = "Incoming Call Lock Dialog";
                break;
        }
        Map<String, String> exceptionMap = new HashMap<>();
        exceptionMap.put("rate_us_place", ratePlace);
        exceptionMap.put("rate_us_dialog_type", dialogType);
        StatisticsFacade.trackEvent("display_rating_dialog", exceptionMap);
        if (fiveStarsState == 4 || fiveStarsState == 5) {
            // Math.max turns an unset -1 into 0. The first display stores 1 and the second stores
            // 2, after which showFiveStars's count check no longer passes.
            PrefsUtils.putInt("pref.pref_key_rate_5_stars_out_dialog_counts", (Math.max(0, PrefsUtils.getIntOrMinusOne("pref.pref_key_rate_5_stars_out_dialog_counts")) + 1));
            PrefsUtils.commitPending();
        }

        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {

            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                dialog.setVisibility(View.GONE);
                // startFiveStarsTips adds NEW_TASK, so the tips screen can start from this context
                // even as the host finishes.
                FiveStarsHelper.startFiveStarsTips(getContext());

                final FragmentActivity activity = getActivity();
                // Closes the host only while this fragment is still attached to it.
                if (attached && activity != null) {
                    activity.finish();
                }
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {

            }
        });

        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // This runs the close listener set below. It is attached later in this method but
                // before any tap can arrive.
                closeButton.performClick();
            }
        });
        dialog.startAnimation(in);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Map<String, String> exceptionMap = new HashMap<>();
                exceptionMap.put("rate_us_close_place", ratePlace);
                exceptionMap.put("rate_us_dialog_type", dialogType);
                StatisticsFacade.trackEvent("click_rate_us_close", exceptionMap);

                if (fiveStarsState == 4 || fiveStarsState == 5) {
                    // For states 4 and 5, this time starts the one-day wait that showFiveStars
                    // measures.
                    PrefsUtils.putLong("pref.pref_key_rate_5_stars_out_dialog_time", System.currentTimeMillis());
                    PrefsUtils.commitPending();
                } else {
                    PrefsUtils.putLong("pref.rate_5_stars_not_now_time", System.currentTimeMillis());
                    PrefsUtils.commitPending();
                }
                getActivity().finish();
            }
        });
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        attached = false;
    }
}
