/*
 * Starts LoginService with the e-mail and password when both are filled in, and receives the
 * result through a ThreadHandler tied to this fragment's lifecycle. Its listener is set in
 * onCreate; in onResume it gets the activity and resumes; it pauses in onPause and has its
 * activity cleared in onDestroy. A success closes the progress dialog and leaves the login screen,
 * and a failure shows the generic service error.
 */
package com.mivivio.android;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.mivivio.R;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.LoginService;
import com.mivivio.services.ThreadHandler;

/**
 * E-mail and password login. LoginService stores the logged-in user itself, so a success only
 * closes the host activity.
 */
public class LoginFragment extends TaggedFragment {

	public static final String TAG = LoginFragment.class.getSimpleName();

	/**
	 * Shared by every login attempt from this fragment, so it needs its listener before the first
	 * click.
	 */
	private ThreadHandler loginHandler = new ThreadHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginHandler.listener = new LoginListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_login, container, false);

		final EditText e_email = (EditText) root.findViewById(R.id.login_email_edit);
		final EditText e_password = (EditText) root.findViewById(R.id.login_password_edit);
		Button b_login = (Button) root.findViewById(R.id.login_button);
		b_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String email = e_email.getText().toString();
				String password = e_password.getText().toString();

				// With either field empty the click sends nothing.
				if (!Utilities.isNullOrEmpty(email) && !Utilities.isNullOrEmpty(password)) {
					((BaseActivity) getActivity()).showProgressDialog();
					LoginService loginService = new LoginService(getActivity(), loginHandler, email, password);
					loginService.execute();
				}
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		loginHandler.setActivity(getActivity());
		loginHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		loginHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the activity held by the handler once this fragment is destroyed.
		loginHandler.setActivity(null);
	}

	private class LoginListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();
			// Shown over another screen (the purchase page), it only closes itself.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				// Example: when the login is opened on top of another pane, the back stack holds 1
				// entry, so that entry is popped and the pane below shows again. With 0 entries
				// the login is the activity's own pane, and the whole activity finishes.
				getFragmentManager().popBackStack();
			} else {
				getActivity().finish();
			}
		}

		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).showServiceError(message, R.string.generic_error_title, R.string.generic_error_msg);
		}
	}
}
