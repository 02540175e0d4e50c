/*
 * Sends the old and new password with the stored account id through ChangePasswordService and
 * handles the outcome through a ThreadHandler whose listener is set in onCreate. The handler gets
 * the current activity and is resumed in onResume, is paused in onPause, and has its activity
 * cleared in onDestroy. On success the progress dialog closes, this fragment is removed, the back
 * stack is popped and a short toast confirms the change. On error BaseActivity shows the service
 * error with the change-password message.
 */
package com.mivivio.android;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.ChangePasswordService;
import com.mivivio.services.ThreadHandler;

/**
 * Lets the user change the password of the account. On success it pops back to the screen that
 * opened it.
 */
public class ChangePasswordFragment extends TaggedFragment {

	/**
	 * One handler serves every request from this fragment, and its listener must be set before any
	 * click can start a service.
	 */
	private ThreadHandler changePasswordHandler = new ThreadHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BaseActivity) getActivity()).setPageTitle(R.string.password_change);
		changePasswordHandler.listener = new ChangePasswordListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_change_password, container, false);

		final EditText e_oldPassword = (EditText) root.findViewById(R.id.old_password_edit);
		final EditText e_newPassword = (EditText) root.findViewById(R.id.new_password_edit);
		Button b_changePassword = (Button) root.findViewById(R.id.change_password_button);
		b_changePassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String oldPassword = e_oldPassword.getText().toString();
				String newPassword = e_newPassword.getText().toString();

				// Both fields must be non-empty, otherwise nothing is sent.
				if (!Utilities.isNullOrEmpty(oldPassword) && !Utilities.isNullOrEmpty(newPassword)) {
					((BaseActivity) getActivity()).showProgressDialog();
					// The account id is read from the stored user data at click time, not when the
					// view was built.
					ChangePasswordService changeService = new ChangePasswordService(getActivity(), changePasswordHandler,
							StoredData.getInstance(getActivity()).getUserData().getAccountId(), oldPassword, newPassword);
					changeService.execute();
				}
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler gets the activity that exists now before it is resumed; after a
		// configuration change this can be a new activity instance.
		changePasswordHandler.setActivity(getActivity());
		changePasswordHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		changePasswordHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the handler's reference to the activity, which is being destroyed from here on.
		changePasswordHandler.setActivity(null);
	}

	private class ChangePasswordListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();

			// Removes this fragment and pops the entry AccountSettingsFragment added.
			FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
			ft.remove(ChangePasswordFragment.this);
			ft.commit();
			getActivity().getFragmentManager().popBackStack();

			Toast.makeText(getActivity(), R.string.change_password_success, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).showServiceError(message, R.string.error, R.string.change_password_error);
		}
	}
}
