/*
 * Lets the user change the account's e-mail. When both the password and the new address are filled
 * in, the button shows the progress dialog and runs ChangeEmailService with the stored account id.
 * ChangeEmailListener gets the result through a ThreadHandler that the lifecycle methods give the
 * activity, resume and pause. On success this fragment is removed and the back stack popped, with
 * a toast; on failure an alert is shown.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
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
import com.mivivio.services.ChangeEmailService;
import com.mivivio.services.ThreadHandler;

/**
 * This Fragment lets the user change the
 * e-mail address of the account.
 */
public class ChangeEmailFragment extends TaggedFragment {

	private ThreadHandler changeEmailHandler = new ThreadHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BaseActivity) getActivity()).setPageTitle(R.string.change_email);
		changeEmailHandler.listener = new ChangeEmailListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_change_email, container, false);
		
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_change_email);
		
		final EditText e_password = (EditText) root.findViewById(R.id.password_edit);
		final EditText e_newEmail = (EditText) root.findViewById(R.id.new_email_edit);
		Button b_changeEmail = (Button) root.findViewById(R.id.change_email);
		b_changeEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String password = e_password.getText().toString();
				String newEmail = e_newEmail.getText().toString();
				
				// If either field is empty, the click does nothing and no message is shown.
				if (!Utilities.isNullOrEmpty(password) && !Utilities.isNullOrEmpty(newEmail)) {
					((BaseActivity) getActivity()).showProgressDialog();
					ChangeEmailService changeService = new ChangeEmailService(getActivity(), changeEmailHandler, 
							StoredData.getInstance(getActivity()).getUserData().getAccountId(), password, newEmail);
					changeService.execute();
				}
			}
		});
		
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		changeEmailHandler.setActivity(getActivity());
		changeEmailHandler.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		changeEmailHandler.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		changeEmailHandler.setActivity(null);
	}

	private class ChangeEmailListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();
			
			// Remove the current fragment.
			FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
			// Removing this fragment and popping the back stack returns to the screen that pushed
			// it, and BaseActivity then re-runs that screen's onResume because the stack shrank.
			ft.remove(ChangeEmailFragment.this);
			ft.commit();
			getActivity().getFragmentManager().popBackStack();
				
			Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.change_email_success), Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		public void threadError(Message message) {
			// Starts empty, so a message without a data bundle falls through to the fixed fallback
			// text.
			String errorMessage = "";
			if (message.getData() != null) {
				errorMessage = message.getData().getString("errorMessage");
			}
			if (Utilities.isNullOrEmpty(errorMessage)) {
				errorMessage = "Email change failed.";
			}

			((BaseActivity) getActivity()).dismissProgressDialog();
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.change_email_error)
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
