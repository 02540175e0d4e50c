/*
 * Shows the contact phone number and e-mail address, each of which opens the matching app when
 * tapped, plus a link that starts MoreInfoActivity.
 */
package com.mivivio.cdot.bustang;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivio.android.TaggedFragment;

/**
 * Contact screen: a phone number to dial, an e-mail address to write to and a link to the FAQ.
 */
public class ContactUsFragment extends TaggedFragment {
	private static final String PHONE = "(555)010-0100";
	private static final String EMAIL = "info@example.com";

	/**
	 * No arguments are needed; the factory only creates the fragment.
	 */
	public static ContactUsFragment newInstance() {
		return new ContactUsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_contact_us, container, false);

		TextView t_phone = (TextView) root.findViewById(R.id.contact_phone);
		// The same constant is both shown and dialed, so the visible text and the call target
		// always match.
		t_phone.setText(PHONE);
		t_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the dialer with the number filled in; the user places the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PHONE)));
			}
		});

		TextView t_email = (TextView) root.findViewById(R.id.contact_email);
		t_email.setText(EMAIL);
		t_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SENDTO with a mailto URI is handled only by e-mail apps, which open with the
				// address already filled in.
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EMAIL)));
			}
		});

		TextView t_moreInfo = (TextView) root.findViewById(R.id.contact_more_info);
		t_moreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a separate activity instead of swapping panes in this one.
				startActivity(new Intent(getActivity(), MoreInfoActivity.class));
			}
		});

		return root;
	}
}
