/*
 * Fills one TextView with four contact lines. Each line has a label that is a SpannableString,
 * styled with the size from R.dimen.iq and the color from R.color.aq. The label is followed by an
 * unstyled value and a newline. The screen adds no menu items and takes its title and icon from
 * resources.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;

/**
 * Shows the contact channels.
 */

public final class ContactFragment extends BaseFragment {

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.b5, container, false);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView contentText = (TextView) view.findViewById(R.id.gg);
		// getDimension returns pixels as a float, and the int cast below truncates it; for
		// example, 14.7 becomes 14. AbsoluteSizeSpan with an int takes that value as pixels.
		float dx = getResources().getDimension(R.dimen.iq);
		int color = getResources().getColor(R.color.aq);

		SpannableString ss = new SpannableString("Email: ");
		// Both spans cover only the label, from index 0 to its length. The value appended
		// afterwards keeps the TextView's default style.
		ss.setSpan(new AbsoluteSizeSpan((int) dx), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentText.append(ss);
        contentText.append(" support@mail.example");
		contentText.append("\n");

		// Each label gets a new SpannableString because spans are attached to one string object.
		ss = new SpannableString("WhatsApp: ");
		ss.setSpan(new AbsoluteSizeSpan((int) dx), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentText.append(ss);
        contentText.append(" +1 555 0100");
		contentText.append("\n");

		ss = new SpannableString("Facebook: ");
		ss.setSpan(new AbsoluteSizeSpan((int) dx), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentText.append(ss);
        contentText.append(" Privacy Knight");
		contentText.append("\n");

		ss = new SpannableString("Google+: ");
		ss.setSpan(new AbsoluteSizeSpan((int) dx), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentText.append(ss);
        contentText.append(" feedback@mail.example");
		// Every line ends with a newline, including the last, so the text ends with an empty line.
		contentText.append("\n");
	}

	@Override
	public final Menu inflateMenu(MenuInflater inflater, Menu menu) {
		// Adds no menu items. BaseFragment has already cleared the menu.
		return null;
	}

	@Override
	public final Drawable getIcon() {
		// Uses BaseFragment.getDrawable2, which needs the fragment to be attached to an activity.
		return getDrawable2(R.drawable.j2);
	}

	@Override
	public final String getTitle() {
		return getString(R.string.bl);
	}
}
