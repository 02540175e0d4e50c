/*
 * Builds the home screen: a welcome label, a login or account button, and a list of six menu rows
 * that each open an activity. The order in which rows are added fixes their list positions, and
 * the click switch maps those positions to activities, so the two must change together. onResume
 * reads the stored user data each time the screen returns, then sets the label text and the
 * button's text and target to match the login state.
 */
package com.mivivio.cdot.bustang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.android.AccountSettingsActivity;
import com.mivivio.android.LoginActivity;
import com.mivivio.android.TaggedFragment;
import com.mivivio.android.TicketPurchaseActivity;
import com.mivivio.android.TicketsActivity;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import java.util.ArrayList;
import java.util.List;

public class NewHomeFragment extends TaggedFragment {
	public static final String TAG = NewHomeFragment.class.getSimpleName();
	private TextView t_welcomeLabel;
	private Button b_login;
	private ListView b_listView;
	/**
	 * Holds the menu entries in display order; the adapter renders from this same list.
	 */
	private List<ButtonSet> buttonSetList;
	/**
	 * Only a temporary while the list is built; afterward it refers to the last entry added.
	 */
	private ButtonSet buttonSet;

	public static NewHomeFragment newInstance() {
		return new NewHomeFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_new_home, container, false);
		t_welcomeLabel = (TextView) root.findViewById(R.id.welcome_label);
		b_login = (Button) root.findViewById(R.id.login);

		// simple button menu
		buttonSetList = new ArrayList<>();
		// Positions follow insertion order, 0 through 5, and the same indexes are used as the
		// cases in onItemClick.
		buttonSet = new ButtonSet(R.string.my_tickets, R.drawable.home_tickets);
		buttonSetList.add(buttonSet);
		buttonSet = new ButtonSet(R.string.purchase_tickets, R.drawable.home_purchase);
		buttonSetList.add(buttonSet);
		buttonSet = new ButtonSet(R.string.schedules, R.drawable.home_schedules);
		buttonSetList.add(buttonSet);
		buttonSet = new ButtonSet(R.string.maps, R.drawable.home_maps);
		buttonSetList.add(buttonSet);
		buttonSet = new ButtonSet(R.string.alerts, R.drawable.home_alerts);
		buttonSetList.add(buttonSet);
		buttonSet = new ButtonSet(R.string.contact_us, R.drawable.home_contact);
		buttonSetList.add(buttonSet);
		b_listView = (ListView) root.findViewById(R.id.button_list_view);
		ButtonSetArrayAdapter buttonSetArrayAdapter = new ButtonSetArrayAdapter(getActivity(), buttonSetList);
		b_listView.setAdapter(buttonSetArrayAdapter);

		b_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row added without a matching case lands in default, and tapping it does
				// nothing.
				switch (position){
					case 0:
						startActivity(new Intent(getActivity(), TicketsActivity.class));
						break;
					case 1:
						startActivity(new Intent(getActivity(), TicketPurchaseActivity.class));
						break;
					case 2:
						startActivity(new Intent(getActivity(), SchedulesActivity.class));
						break;
					case 3:
						startActivity(new Intent(getActivity(), MapActivity.class));
						break;
					case 4:
						// Position 4, the alerts row, opens TwitterActivity.
						startActivity(new Intent(getActivity(), TwitterActivity.class));
						break;
					case 5:
						startActivity(new Intent(getActivity(), ContactUsActivity.class));
						break;
					default:

				}
			}
		});

		// Finds the same two views again, so both fields end up pointing at views in this root.
		t_welcomeLabel = (TextView) root.findViewById(R.id.welcome_label);
		b_login = (Button) root.findViewById(R.id.login);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh login button
		UserData userData = StoredData.getInstance(getActivity()).getUserData();
		// Runs after onCreateView, so both views are already set; the click listener is replaced
		// on every resume, and the new one follows the current login state.
		if (userData.isLoggedIn()) {
			t_welcomeLabel.setText(Utilities.welcomeStringForUserData(userData, getActivity()));
			b_login.setText(getString(R.string.account_settings));
			b_login.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(),
							AccountSettingsActivity.class));
				}
			});
		} else {
			t_welcomeLabel.setText(getResources().getString(R.string.not_signed_in));
			b_login.setText(getString(R.string.login_or_register));
			b_login.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((HomeActivity)getActivity()).showBackgroundLoading(false);
					startActivity(new Intent(getActivity(),
							LoginActivity.class));
				}
			});
		}
	}

	/**
	 * Renders each ButtonSet as a row that shows its text and its image.
	 */
	public class ButtonSetArrayAdapter extends ArrayAdapter<ButtonSet> {
		private final Context context;
		private final List<ButtonSet> buttonSets;

		public ButtonSetArrayAdapter(Context context, List<ButtonSet> buttonSets) {
			super(context, R.layout.row_home_button, buttonSets);
			this.context = context;
			this.buttonSets = buttonSets;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, and convertView is never reused.
			View rowView = inflater.inflate(R.layout.row_home_button, parent, false);
			// views in row
			TextView textView = (TextView) rowView.findViewById(R.id.home_button_text);
			// Both resource ids are resolved through the fragment's resources, not through the
			// adapter's context.
			textView.setText(getResources().getText(buttonSets.get(position).getStringId()));
			// views in row
			ImageView imageView = (ImageView) rowView.findViewById(R.id.home_button_image);
			imageView.setImageDrawable(getResources().getDrawable(buttonSets.get(position).getImageId()));

			// Uses a quarter of the list's current height as the minimum, so a 1200 px list gives
			// rows of at least 300 px; before layout the height is 0, and no minimum applies.
			rowView.setMinimumHeight(b_listView.getHeight() / 4);

			return rowView;

		}
	}

	/**
	 * Pairs a string resource id with a drawable resource id for one menu row; both are fixed at
	 * construction.
	 */
	public class ButtonSet {
		private int stringId;
		private int imageId;

		ButtonSet(int stringResource, int imageResource) {
			stringId = stringResource;
			imageId = imageResource;
		}

		public int getStringId() { return stringId; }

		public int getImageId() { return imageId; }
	}
}
