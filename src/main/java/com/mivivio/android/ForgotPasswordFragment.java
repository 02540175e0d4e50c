/*
 * Sends the typed e-mail address to ForgotPasswordService and handles the outcome through a
 * ThreadHandler. The handler's listener is set in onCreate, its activity is refreshed in onResume
 * and it is cleared in onDestroy. The host activity must implement OnPasswordResetListener, which
 * is checked when the fragment attaches. On success the progress dialog closes, a long toast
 * confirms and the host is told; on error the generic error title and message are shown.
 */
package com.mivivio.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivivio.R;
import com.mivivio.helpers.Utilities;
import com.mivivio.services.ForgotPasswordService;
import com.mivivio.services.ThreadHandler;

/**
 * Asks the server to send a password reset e-mail. On success the host is told through
 * OnPasswordResetListener, and it removes this fragment.
 */
public class ForgotPasswordFragment extends TaggedFragment {

	public interface OnPasswordResetListener {
		void onPasswordReset();
	}

	public static final String TAG = ForgotPasswordFragment.class.getSimpleName();

	private OnPasswordResetListener listener;
	private ThreadHandler forgotPasswordHandler = new ThreadHandler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here at attach time, with a
			// message naming the activity, rather than later at the first successful reset.
			listener = (OnPasswordResetListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPasswordResetListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		forgotPasswordHandler.listener = new ForgotPasswordListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_forgot_password, container, false);

		final EditText e_email = (EditText) root.findViewById(R.id.forgot_email_edit);
		Button b_reset = (Button) root.findViewById(R.id.reset_password_button);
		b_reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String email = e_email.getText().toString();
				// An empty address sends nothing and shows no dialog.
				if (!Utilities.isNullOrEmpty(email)) {
					((BaseActivity) getActivity()).showProgressDialog();
					ForgotPasswordService forgotPasswordService = new ForgotPasswordService(getActivity(), forgotPasswordHandler, email);
					forgotPasswordService.execute();
				}
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler gets the activity as it is now before it is resumed.
		forgotPasswordHandler.setActivity(getActivity());
		forgotPasswordHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		forgotPasswordHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		forgotPasswordHandler.setActivity(null);
	}

	private class ForgotPasswordListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();
			Toast.makeText(getActivity(), R.string.password_reset_sent, Toast.LENGTH_LONG).show();
			// Called last, after the toast is shown, because the host removes this fragment in
			// response.
			listener.onPasswordReset();
		}

		@Override
		public void threadError(Message message) {
			((BaseActivity) getActivity()).showServiceError(message, R.string.generic_error_title, R.string.generic_error_msg);
		}
	}
}
