/*
 * Robolectric tests of the wallet. Account's password prompt opens SavedPaymentsActivity, whose
 * list and detail page show the account's payment tokens, and a token is deleted through a
 * confirmation dialog. Results are checked in the views, in RuntimeData's cached token list and in
 * AccountsApi's token records. logIn resets the servers, empties the cached tokens and signs in a
 * new account. tapAndDelete drives the whole delete sequence and returns the confirmation so
 * callers can tell it apart from later dialogs.
 */
package com.mivivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivivio.R;
import com.mivivio.TestSupport;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.models.PaymentToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;

import standin.AccountsApi;

@RunWith(RobolectricTestRunner.class)
public class SavedPaymentsTest {

	private String accountId;

	@Before
	public void logIn() throws Exception {
		TestSupport.startStandIns();
		// Emptied so that the tokens listed come only from this test.
		RuntimeData.getInstance().setPaymentTokens(null);
		accountId = AccountsApi.addAccount("rider@example.com", "secret", "Ann", "Rider", true);
		TestSupport.signIn(accountId, "rider@example.com", AccountsApi.issueAuthToken(accountId));
	}

	/** Types the password into the wallet prompt of the account screen and presses Ok. */
	private static void walletPassword(AccountSettingsActivity account, String password) {
		account.findViewById(R.id.manage_wallet).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(password);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static ListView list(SavedPaymentsActivity payments) {
		return (ListView) payments.findViewById(R.id.saved_payments_list);
	}

	/**
	 * Taps the row, then Delete and the confirmation, and returns the confirmation dialog. The
	 * confirmation takes its time to close, so a request already sent is answered by then.
	 */
	private static AlertDialog tapAndDelete(SavedPaymentsActivity payments, int row) {
		// The row click opens the detail page, which holds the delete button. Idling lets that
		// page show before the button is looked up.
		shadowOf(list(payments)).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
		payments.findViewById(R.id.delete_payment_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				try {
					// This runs on the main thread, so the looper is held for 500 ms while the
					// dialog is taken down.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		});
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return confirm;
	}

	private static String text(SavedPaymentsActivity payments, int id) {
		return ((TextView) payments.findViewById(id)).getText().toString();
	}

	@Test
	public void walletListsTwoTokensAndDeletingOneLeavesOne() {
		// The arguments after the active flag are the created and updated times in epoch seconds
		// and the use count. Here that is 3, which the detail page shows.
		AccountsApi.addPaymentToken(accountId, "tok-visa", "Visa", "1111", true, 1500000000L, 1500003600L, 3);
		AccountsApi.addPaymentToken(accountId, "tok-mc", "MasterCard", "2222", true, 1500000000L, 1500000000L, 1);
		AccountSettingsActivity account = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		// The progress fragment disappearing marks the end of Account's own loading.
		TestSupport.waitFor(() -> account.getFragmentManager().findFragmentByTag("progressDialog") == null);

		walletPassword(account, "wrong");
		TestSupport.waitFor(() -> "Invalid email or password.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Peeking consumes nothing, so the later check sees only the intent started by the correct
		// password.
		assertNull(shadowOf(account).peekNextStartedActivity());

		walletPassword(account, "secret");
		TestSupport.waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
		Intent next = shadowOf(account).getNextStartedActivity();
		assertEquals(SavedPaymentsActivity.class.getName(), next.getComponent().getClassName());

		// The started intent is built into a real activity, whose list reads the tokens that the
		// prompt loaded.
		SavedPaymentsActivity payments = Robolectric.buildActivity(SavedPaymentsActivity.class, next).setup().get();
		ListView list = list(payments);
		assertEquals(2, list.getAdapter().getCount());
		// A row shows the card type, then the masked number ending in the token's last four
		// digits.
		assertEquals("Visa XXXX-XXXX-XXXX-1111",
				((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The card image resource and the "Valid" text follow from the first token's type and its
		// active flag being true.
		assertEquals(R.drawable.visa_logo, shadowOf(((ImageView) payments.findViewById(R.id.credit_card_image_view)).getDrawable()).getCreatedFromResId());
		assertEquals("Valid", text(payments, R.id.valid_text));
		assertEquals("1111", text(payments, R.id.credit_card_text));
		assertEquals("3", text(payments, R.id.usage_count_text));
		// Back returns from the detail page to the list before the delete is tapped.
		payments.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		// Deleting row 0 must leave only the second token, both in RuntimeData and on the server.
		tapAndDelete(payments, 0);
		TestSupport.waitFor(() -> list(payments) != null && list(payments).getAdapter().getCount() == 1);
		assertEquals("tok-mc", RuntimeData.getInstance().getPaymentTokens().get(0).getTransitToken());
		assertNull(payments.getFragmentManager().findFragmentByTag("progressDialog"));
		assertNull(RuntimeData.getCurrentPaymentToken());
		List<AccountsApi.Token> left = AccountsApi.tokens(accountId);
		assertEquals(1, left.size());
		assertEquals("tok-mc", left.get(0).transitToken);
	}

	@Test
	public void refusedDeleteShowsTheErrorAndKeepsTheToken() {
		// This token exists only in the app's cache, never in AccountsApi, so the server refuses
		// the delete. Its false active flag shows as "Invalid", and its card type gets the generic
		// logo.
		List<PaymentToken> tokens = new Gson().fromJson("[{account_id:'" + accountId + "',transit_token:'gone',cc_type:'JCB',"
				+ "cc_last4:'3333',active:false,created_date:1500000000,last_updated_date:1500000000,used_count:0}]",
				new TypeToken<List<PaymentToken>>() {
				}.getType());
		RuntimeData.getInstance().setPaymentTokens(tokens);
		SavedPaymentsActivity payments = Robolectric.buildActivity(SavedPaymentsActivity.class).setup().get();

		AlertDialog confirm = tapAndDelete(payments, 0);
		// The detail page is still shown while the delete runs, so its fields can be read here.
		assertEquals(R.drawable.generic_logo, shadowOf(((ImageView) payments.findViewById(R.id.credit_card_image_view)).getDrawable()).getCreatedFromResId());
		assertEquals("JCB", text(payments, R.id.card_type));
		assertEquals("Invalid", text(payments, R.id.valid_text));
		// created_date is in seconds: 1500000000 s becomes 1500000000000 ms for the Date.
		assertEquals(AppConstants.FULL_DATE_TIME_FORMAT.format(new Date(1500000000000L)), text(payments, R.id.first_used_text));

		// The wait ends on the first alert that is neither the confirmation nor a progress dialog,
		// which is the error dialog.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals(payments.getString(R.string.delete_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Payment token not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, RuntimeData.getInstance().getPaymentTokens().size());
		// After the refusal, the detail fragment is still the one in the content area.
		assertTrue(payments.getFragmentManager().findFragmentById(R.id.fragment_content) instanceof SavedPaymentManagementFragment);
	}
}
