/*
 * Lists the saved payment tokens in this activity's pane. Tapping a row stores that token as
 * RuntimeData's current one and replaces the list with SavedPaymentManagementFragment on the back
 * stack. Coming back recreates the list view, and its adapter is rebuilt from RuntimeData on each
 * onResume.
 */
package com.mivivio.android;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.models.PaymentToken;

/**
 * Lists the saved payment tokens held in RuntimeData. A tapped token opens
 * SavedPaymentManagementFragment, which may delete it and pop back to this list.
 */
public class SavedPaymentsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageTitle(R.string.saved_payments);
	}

	@Override
	protected TaggedFragment onCreatePane() {
		// Returned without a tag, so the pane is added without one.
		return new SavedPaymentsListFragment();
	}

	public static class SavedPaymentsListFragment extends TaggedFragment {

		private ListView lv_payments;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fragment_saved_payments, container, false);

			lv_payments = (ListView) root.findViewById(R.id.saved_payments_list);
			// With no tokens, the list is hidden and the no-saved-payments view shows instead.
			lv_payments.setEmptyView(root.findViewById(R.id.no_saved_payments));
			lv_payments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Stored before the transaction, so the management fragment finds the tapped
					// token when it is created.
					RuntimeData.setCurrentPaymentToken((PaymentToken) parent.getItemAtPosition(position));

					// Replaced, not added, so popping back recreates this list from RuntimeData.
					FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_content, new SavedPaymentManagementFragment());
					ft.addToBackStack(null);
					ft.commit();
				}
			});

			return root;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Rebuilt on every resume, so a token deleted by SavedPaymentManagementFragment is gone.
			lv_payments.setAdapter(new ArrayAdapter<PaymentToken>(getActivity(), android.R.layout.simple_list_item_1,
					RuntimeData.getInstance().getPaymentTokens()) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// simple_list_item_1 inflates a single TextView, so the base view can be cast
					// and relabelled.
					TextView t_payment = (TextView) super.getView(position, convertView, parent);
					PaymentToken paymentToken = getItem(position);
					// Each row reads card type, a space, the mask text and the last four digits;
					// for example, type VISA with last four 1234 gives VISA, a space, the mask,
					// then 1234.
					t_payment.setText(paymentToken.getCcType() + getString(R.string.single_space)
							+ getString(R.string.credit_card_mask) + paymentToken.getCcLast4());
					return t_payment;
				}
			});
		}
	}
}
