/*
 * Shows the account screen. It reads the stored UserData to label the e-mail verification state
 * and the signed-in address. Resource flags and the login type decide whether the saved-payment,
 * device-management and change-e-mail/password sections are shown. Each time the view is built,
 * AuthorizeTokenService re-checks the stored token. Two ThreadHandlers carry service results back
 * to inner listeners, which update the labels, open saved payments or log out, and logging out
 * tells the host activity through OnLogoutListener.
 */
package com.mivivio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.AuthorizeTokenService;
import com.mivivio.services.LoginService;
import com.mivivio.services.ThreadHandler;

public class AccountSettingsFragment extends TaggedFragment {

	/**
	 * Implemented by the host activity and called after the stored user data has been replaced and
	 * committed.
	 */
	public interface OnLogoutListener {
		void onLoggedOut();
	}
	
	public static final String TAG = AccountSettingsFragment.class.getSimpleName();

	protected OnLogoutListener listener;
	private ThreadHandler authorizeTokenHandler = new ThreadHandler();
	private ThreadHandler loginHandler = new ThreadHandler();

	private TextView t_emailVerified;
	private TextView t_loggedInAs;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnLogoutListener; otherwise attaching fails at once with a
			// message naming the activity, instead of failing later in logout.
			listener = (OnLogoutListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnLogoutListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BaseActivity) getActivity()).setPageTitle(R.string.my_account);
		// The token listener is set once per fragment instance here, while loginHandler gets its
		// listener in onCreateView; both must be set before a service this fragment starts reports
		// back.
		authorizeTokenHandler.listener = new AuthorizeTokenListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_account_settings, container, false);
		
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_account_settings);

		loginHandler.listener = new LoginListener();

		final UserData userData = StoredData.getInstance(getActivity()).getUserData();
		
		t_emailVerified = (TextView) root.findViewById(R.id.email_verified);
		// Seeds the label from stored data; AuthorizeTokenListener rewrites it when the token
		// check at the end of this method succeeds.
		if (userData.isEmailVerified()) {
			t_emailVerified.setText(R.string.email_verified);
		} else {
			t_emailVerified.setText(R.string.email_pending);
		}

		t_loggedInAs = (TextView) root.findViewById(R.id.logged_in_as);
		
		// When this flag is false, both the saved-payments layout and its button are hidden.
		if (getResources().getBoolean(R.bool.show_manage_saved_payment)) {
			Button b_manageWallet = (Button) root.findViewById(R.id.manage_wallet);
			b_manageWallet.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Set an EditText view to get user input 
					final EditText input = new EditText(getActivity());
					input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

					new AlertDialog.Builder(getActivity())
					    .setTitle(R.string.saved_payments)
					    .setMessage(R.string.password)
					    .setView(input)
					    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        	Editable value = input.getText();
								UserData userData = StoredData.getInstance(getActivity()).getUserData();
								// Re-entering the password re-runs a login with the stored e-mail;
								// SavedPaymentsActivity opens only if LoginListener then finds the
								// user logged in.
								LoginService loginService = new LoginService(getActivity(), loginHandler, userData.getEmail(), value.toString());
								loginService.execute();
					        }
					    })
					    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					            // Do nothing.
					        }
					    }).show();
				}
			});
		} else {
			View manageSavedPayments = root.findViewById(R.id.layout__manage_saved_payments);
			manageSavedPayments.setVisibility(View.GONE);
					
			Button b_manageWallet = (Button) root.findViewById(R.id.manage_wallet);
			b_manageWallet.setVisibility(View.GONE);
		}
		
		View v_changeEmailHeader = root.findViewById(R.id.change_email_header);
		LinearLayout ll_changeEmailLayout = (LinearLayout) root.findViewById(R.id.change_email_layout);
		Button b_changeEmail = (Button) root.findViewById(R.id.change_email);
		
		View v_changePasswordHeader = root.findViewById(R.id.change_password_header);
		LinearLayout ll_changePasswordLayout = (LinearLayout) root.findViewById(R.id.change_password_layout);
		Button b_changePassword = (Button) root.findViewById(R.id.change_password);
		
		Button deviceRegistrationButton = (Button) root.findViewById(R.id.device_registration);
		View deviceRegistrationView = root.findViewById(R.id.device_registration_layout);
		
		// When this flag is false, the device-registration layout and button are hidden and get no
		// click listener.
		if (getResources().getBoolean(R.bool.show_device_management)) {
			deviceRegistrationButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), RegistrationManagementActivity.class);
					startActivity(intent);
				}
			});
		} else {
			deviceRegistrationView.setVisibility(View.GONE);
			deviceRegistrationButton.setVisibility(View.GONE);
		}
		
		// Change e-mail and change password apply only to accounts not signed in through Facebook
		// or Google; for those accounts the sections stay hidden and their buttons get no
		// listeners.
		if (!userData.isLoggedInFacebook() && !userData.isLoggedInGoogle()) {
			v_changeEmailHeader.setVisibility(View.VISIBLE);
			ll_changeEmailLayout.setVisibility(View.VISIBLE);
	
			v_changePasswordHeader.setVisibility(View.VISIBLE);
			ll_changePasswordLayout.setVisibility(View.VISIBLE);
			
			b_changeEmail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_content, new ChangeEmailFragment());
					// Added to the back stack so Back returns here, and BaseActivity then calls
					// this fragment's onResume directly, which rebuilds the toolbar menu and the
					// signed-in label.
					ft.addToBackStack(null);
					ft.commit();
				}
			});
			
			b_changePassword.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_content, new ChangePasswordFragment());
					ft.addToBackStack(null);
					ft.commit();
				}
			});
		} else {
			v_changeEmailHeader.setVisibility(View.GONE);
			ll_changeEmailLayout.setVisibility(View.GONE);
	
			v_changePasswordHeader.setVisibility(View.GONE);
			ll_changePasswordLayout.setVisibility(View.GONE);
		}

		((BaseActivity) getActivity()).showProgressDialog();
		AuthorizeTokenService authorizeService = new AuthorizeTokenService(getActivity(), authorizeTokenHandler, userData.getEmail(), userData.getAuthToken());
		// Errors are not shown because a failed check is handled by
		// AuthorizeTokenListener.threadError, which logs the user out.
		authorizeService.hideErrors(true);
		authorizeService.execute();

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		((BaseActivity) getActivity()).setPageTitle(R.string.my_account);
		
		Toolbar toolbar = ((BaseActivity) getActivity()).getToolbar();
		// The menu is cleared before the settings menu is inflated, so repeated resumes don't
		// stack duplicate items; onPause clears it again so other screens don't keep the logout
		// item.
		toolbar.getMenu().clear();
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.menu_logout) {
					new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.logout_title))
						.setMessage(getResources().getString(R.string.logout_msg))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								// Only the Yes button exists, so closing the dialog any other way
								// keeps the user logged in.
								logout();
							}
						})
						.show();
					return true;
				}

				return false;
			}
		});		
		toolbar.inflateMenu(R.menu.settings);
		
		// Each handler receives the current activity on resume, is paused in onPause and loses its
		// activity reference in onDestroy.
		authorizeTokenHandler.setActivity(getActivity());
		authorizeTokenHandler.resume();
		
		loginHandler.setActivity(getActivity());
		loginHandler.resume();
		
		// Reread on every resume so an updated address shows after returning from
		// ChangeEmailFragment.
		t_loggedInAs.setText(StoredData.getInstance(getActivity()).getUserData().getEmail());
	}

	@Override
	public void onPause() {
		super.onPause();
		Toolbar toolbar = ((BaseActivity) getActivity()).getToolbar();
		toolbar.getMenu().clear();
		authorizeTokenHandler.pause();
		loginHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		authorizeTokenHandler.setActivity(null);
		loginHandler.setActivity(null);
	}

	private void logout() {
		// An empty UserData replaces the stored one and is committed before the listener is told,
		// so the host already sees a logged-out state.
		StoredData.setUserData(new UserData());
		StoredData.getInstance(getActivity()).commitUserData();
		listener.onLoggedOut();
	}

	private class AuthorizeTokenListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			UserData userData = StoredData.getInstance(getActivity()).getUserData();
			if (userData.isEmailVerified()) {
				t_emailVerified.setText(R.string.email_verified);
			} else {
				t_emailVerified.setText(R.string.email_pending);
			}
			t_loggedInAs.setText(userData.getEmail());
			((BaseActivity) getActivity()).dismissProgressDialog();
		}

		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).dismissProgressDialog();
			logout();
		}
	}

	private class LoginListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();
			UserData userData = StoredData.getInstance(getActivity()).getUserData();
			if (userData.isLoggedIn()) {
				Intent intent = new Intent(getActivity(), SavedPaymentsActivity.class);
				startActivity(intent);
			}
		}

		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).dismissProgressDialog();
			
			// An alert appears only when the message carries a non-empty "errorMessage"; otherwise
			// the failure is silent.
			if (message.getData() != null) {
				String errorMessage = message.getData().getString("errorMessage");
				if (!Utilities.isNullOrEmpty(errorMessage)) {
					new AlertDialog.Builder(getActivity())
						.setTitle(R.string.generic_error_title)
						.setMessage(errorMessage)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								dialog.dismiss();
							}
						})
						.show();
				}
			}
		}
	}
}
