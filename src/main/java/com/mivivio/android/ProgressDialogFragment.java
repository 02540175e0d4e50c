/*
 * Wraps an indeterminate ProgressDialog in a DialogFragment.
 */
package com.mivivio.android;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Indeterminate progress dialog shown by BaseActivity.showProgressDialog.
 */
public class ProgressDialogFragment extends DialogFragment {

	public static ProgressDialogFragment newInstance() {
		return new ProgressDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Uses the dialog fragment's own theme; because the dialog is indeterminate, no progress
		// value is ever shown.
		ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
		dialog.setIndeterminate(true);
		return dialog;
	}
}
