/*
 * Shows a rate-and-share prompt with a fixed image, title and action text. Tapping the action text
 * builds a Play Store link from the app's own package name and puts it into a formatted share
 * message. It hands that message to ShareUtils.share and then closes the host activity.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.ShareUtils;

public final class AppRateFragment extends BaseFragment {

	private TextView actionText;
	private TextView titleText;
	private ImageView imageView;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bu, container, false);
	}

	@Override
	public final void onViewCreated(View v, Bundle savedInstanceState) {
		imageView = (ImageView) v.findViewById(R.id.g4);
		titleText = (TextView) v.findViewById(R.id.ix);
		actionText = (TextView) v.findViewById(R.id.iz);

		imageView.setImageResource(R.drawable.jx);
		titleText.setText(R.string.l8);
		actionText.setText(R.string.l9);
		actionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shareSubject = getString(R.string.l7);
				String shareContentTitle = getString(R.string.h9);

				String msg = getString(R.string.h8);
				// R.string.h8 is a format string whose placeholder receives the store link. For
				// example, package "a.b" yields a link ending in "details?id=a.b".
				String shareContent = String.format(msg, "https://play.google.com/store/apps/details?id="
						+ getActivity().getApplicationContext().getPackageName());
				ShareUtils.share(getActivity(), shareSubject, shareContentTitle, shareContent);
				// Finishes the host activity right after the share is handed off, so the prompt
				// does not stay behind it.
				getActivity().finish();
			}
		});
	}

	@Override
	public final Menu inflateMenu(MenuInflater inflater, Menu menu) {
		// Adds no menu items. BaseFragment has already cleared the menu before calling this.
		return null;
	}

	@Override
	public final Drawable getIcon() {
		return getResources().getDrawable(R.drawable.j2);
	}

	@Override
	public final String getTitle() {
		return getString(R.string.l7);
	}

	@Override
	public final void onResume() {
		super.onResume();
	}
}
