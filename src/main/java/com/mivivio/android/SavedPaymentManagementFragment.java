/*
 * Shows the details of RuntimeData's current payment token and lets the user delete it after a
 * confirmation dialog. The details are brand logo, validity, last four digits, first and last use
 * dates, and usage count. Deletion runs DeletePaymentTokenService through
 * deletePaymentTokenHandler, whose listener is attached in onCreateView. On success, every token
 * with the same transit token is removed from RuntimeData, the current token is cleared, and the
 * fragment leaves the screen. The handler is bound to the activity in onResume, paused in onPause,
 * and cleared in onDestroy.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.PaymentToken;
import com.mivivio.services.DeletePaymentTokenService;
import com.mivivio.services.ThreadHandler;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class SavedPaymentManagementFragment extends TaggedFragment {

    public static final String TAG = SavedPaymentManagementFragment.class.getSimpleName();

    /**
     * Captured once in onCreateView. It must be non-null there, because every field below and the
     * delete request read from it.
     */
    private PaymentToken paymentToken;

    //<editor-fold desc="THREAD HANDLERS">
    private ThreadHandler deletePaymentTokenHandler = new ThreadHandler();
    //</editor-fold>

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_saved_payment_management, container, false);

        ((BaseActivity)getActivity()).setFragmentHelpResource(R.layout.help_account_settings);

        // Attached before the delete button exists, so a result always has a listener.
        this.deletePaymentTokenHandler.listener = new DeletePaymentTokenListener();

        RuntimeData.getInstance();
        this.paymentToken = RuntimeData.getCurrentPaymentToken();

        Button b_deletePayment = (Button) root.findViewById(R.id.delete_payment_button);

        b_deletePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirm_delete)
                        .setMessage(getResources().getString(R.string.confirm_message))
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletes by account id and transit token. The progress dialog
                                // shown before the request starts is closed by either listener
                                // method.
                                DeletePaymentTokenService deletePaymentTokenService = new DeletePaymentTokenService(getActivity(), deletePaymentTokenHandler, paymentToken.getAccountID(), paymentToken.getTransitToken());
                                // The confirmation is closed before the progress dialog appears.
                                // Both listener methods dismiss the progress dialog.
                                dialog.dismiss();

                                // Create and present progress dialog
                                ((BaseActivity)getActivity()).showProgressDialog();
                                deletePaymentTokenService.execute();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel sends nothing and leaves the token in place.
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        TextView t_valid = (TextView) root.findViewById(R.id.valid_text);
        TextView t_cardType = (TextView) root.findViewById(R.id.card_type);
        TextView t_creditCardNumber = (TextView) root.findViewById(R.id.credit_card_text);
        TextView t_firstUsed = (TextView) root.findViewById(R.id.first_used_text);
        TextView t_lastUsed = (TextView) root.findViewById(R.id.last_used_text);
        TextView t_usageCount = (TextView) root.findViewById(R.id.usage_count_text);

        ImageView i_cCard = (ImageView) root.findViewById(R.id.credit_card_image_view);
        ImageView i_valid = (ImageView) root.findViewById(R.id.valid_image_view);

        // modify all value in the text views so that we can populate them with the given information.
        if (this.paymentToken.getCcType().toLowerCase().equals("visa")){
            i_cCard.setImageResource(R.drawable.visa_logo);
            t_cardType.setText("");
        }else if (this.paymentToken.getCcType().toLowerCase().equals("american express")){
            i_cCard.setImageResource(R.drawable.amex_logo);
            t_cardType.setText("");
        }else if(this.paymentToken.getCcType().toLowerCase().equals("mastercard")){
            i_cCard.setImageResource(R.drawable.mastercard_logo);
            t_cardType.setText("");
        }else if (this.paymentToken.getCcType().toLowerCase().equals("discover")){
            i_cCard.setImageResource(R.drawable.discover_logo);
            t_cardType.setText("");
        }else{
            i_cCard.setImageResource(R.drawable.generic_logo);
            t_cardType.setText(this.paymentToken.getCcType());
        }

        // The validity icon and the hard-coded English label both follow getActive().
        if (this.paymentToken.getActive()){
            i_valid.setImageResource(R.drawable.valid);
            t_valid.setText("Valid");
        }else{
            i_valid.setImageResource(R.drawable.invalid);
            t_valid.setText("Invalid");
        }

        // Only the stored last four digits are shown.
        t_creditCardNumber.setText(this.paymentToken.getCcLast4());

        Calendar firstUsed = Calendar.getInstance();
        // Token dates are in seconds.
        firstUsed.setTimeInMillis(this.paymentToken.getCreatedDate() * AppConstants.THOUSAND_MS);
        // Formatted with the app-wide full date-time format.
        t_firstUsed.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(firstUsed.getTime()));

        Calendar lastUsed = Calendar.getInstance();
        // Uses the same seconds-to-milliseconds conversion as the first-used date.
        lastUsed.setTimeInMillis(this.paymentToken.getLastUpdatedDate() * AppConstants.THOUSAND_MS);
        t_lastUsed.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(lastUsed.getTime()));

        // The usage count is shown as a plain decimal number.
        t_usageCount.setText(Integer.toString(this.paymentToken.getUsedCount()));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bound to the current activity before resume(), because the listener uses getActivity()
        // for dialogs and fragment transactions.
        deletePaymentTokenHandler.setActivity(getActivity());
        deletePaymentTokenHandler.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        deletePaymentTokenHandler.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the handler's activity reference once the fragment is destroyed.
        deletePaymentTokenHandler.setActivity(null);
    }

    //<editor-fold desc="THREAD LISTENERS">

    //<editor-fold desc="DELETE PAYMENT TOKEN LISTENER">
    private class DeletePaymentTokenListener implements ThreadHandler.ThreadListener {

        @Override
        public void threadSuccess() {
            ((BaseActivity)getActivity()).dismissProgressDialog();

            RuntimeData.getInstance();
            // Read from RuntimeData again at callback time, not from the paymentToken field. It
            // must still be set when the response arrives.
            PaymentToken ptRemove = RuntimeData.getCurrentPaymentToken();

            List<PaymentToken> paymentTokens = RuntimeData.getInstance().getPaymentTokens();
            // Removing through the iterator lets entries be dropped during the scan without a
            // ConcurrentModificationException. Every entry whose transit token equals the deleted
            // one is removed, not just the first.
            Iterator<PaymentToken> iter = paymentTokens.listIterator();
            while(iter.hasNext()){
                PaymentToken pt = iter.next();
                if(pt.getTransitToken().equals(ptRemove.getTransitToken())){
                    iter.remove();
                }
            }

            // Writes the filtered list back so other screens see the token gone.
            RuntimeData.getInstance().setPaymentTokens(paymentTokens);

            RuntimeData.getInstance();
            // Cleared so no screen keeps showing the deleted token as current.
            RuntimeData.setCurrentPaymentToken(null);

            // Removes this fragment, then pops the back stack to return to the previous entry.
            // Both go through the activity's fragment manager.
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.remove(SavedPaymentManagementFragment.this);
            ft.commit();

            getActivity().getFragmentManager().popBackStack();
        }

        @Override
        public void threadError(Message message) {
            ((BaseActivity)getActivity()).dismissProgressDialog();

            // Prefers the server's "errorMessage" from the message data. If that is null or empty,
            // it falls back to the failed_delete_payment string.
            String errorMessage = "";
            if (message.getData() != null) {
                errorMessage = message.getData().getString("errorMessage");
            }

            if (Utilities.isNullOrEmpty(errorMessage)) {
                errorMessage = getResources().getString(R.string.failed_delete_payment);
            }

            // The fragment stays on screen after a failure, so the user can try again.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_message)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
    //</editor-fold>

    //</editor-fold>
}
