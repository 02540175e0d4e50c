/*
 * Robolectric tests of TicketPurchaseActivity, the screen that shows the ticket purchase page in a
 * WebView. setUp creates one account through AccountsApi. Each test reaches the screen the way a
 * rider would, through Home's list (open), and then checks four things: the URL loaded, the
 * custom-scheme links and errors handled by the page's WebViewClient, how Back moves through the
 * page history, and the login and forgot-password fragments. The signed-in user lives in
 * StoredData and is re-read through user(), so assertions see what signIn, the page callbacks and
 * the login form wrote. Where a result is not ready when open or a click returns, the tests poll
 * with waitFor.
 */
package com.mivivio.android;

import static com.mivivio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.mivivio.R;
import com.mivivio.TestSupport;
import com.mivivio.cdot.bustang.HomeActivity;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.GetTokensService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import standin.AccountsApi;

@RunWith(RobolectricTestRunner.class)
public class TicketPurchaseTest {

	/**
	 * The one address used to create the account, to fill the login and reset forms, and to
	 * compare with the stored user's email.
	 */
	private static final String EMAIL = "rider@example.com";
	/**
	 * Set fresh in setUp for each test; issueAuthToken and signIn need it to act on this account.
	 */
	private String accountId;

	@Before
	public void setUp() {
		TestSupport.startStandIns();
		// The returned id is kept for token issue and sign-in. The password given here is the one
		// the login form types later.
		accountId = AccountsApi.addAccount(EMAIL, "secret", "Rider", "One", true);
	}

	private static UserData user() {
		// Reads the StoredData singleton on every call instead of caching, so each assertion sees
		// what the activity has written since the last one.
		return StoredData.getInstance(RuntimeEnvironment.getApplication()).getUserData();
	}

	/** Opens the purchase screen through Home's Purchase Tickets entry. */
	private static TicketPurchaseActivity open() {
		// Item 1 of Home's button list is Purchase Tickets, and clicking it only records the
		// intent. The intent Home started is then replayed into a new TicketPurchaseActivity, so
		// the screen gets exactly the extras Home sends.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf((ListView) home.findViewById(R.id.button_list_view)).performItemClick(1);
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(TicketPurchaseActivity.class, intent).setup().get();
	}

	private static WebView web(Activity activity) {
		return (WebView) activity.findViewById(R.id.web_view);
	}

	private static String page(Activity activity) {
		// The page address with no authtoken parameter; a signed-in load is expected to append
		// "&authtoken=" and the token to it.
		return "http://127.0.0.1:8089/purchase/bustang/?deviceid=" + Utilities.getDeviceId(activity);
	}

	private static String[] latestDialog() {
		// The title and message of the latest dialog. String.valueOf turns a missing title or
		// message into "null" instead of throwing.
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return new String[] {String.valueOf(dialog.getTitle()), String.valueOf(dialog.getMessage())};
	}

	@Test
	public void loadsThePageWithAnAcceptedTokenAndWithoutOneWhenNoneIsStored() {
		TicketPurchaseActivity signedOut = open();
		// No waitFor is needed here: when signed out, the URL is already loaded by the time
		// setup() returns.
		assertEquals(page(signedOut), shadowOf(web(signedOut)).getLastLoadedUrl());

		// A token issued by the account API is accepted, and the page then loads with it appended.
		// That load comes later, hence the wait.
		String token = AccountsApi.issueAuthToken(accountId);
		TestSupport.signIn(accountId, EMAIL, token);
		TicketPurchaseActivity signedIn = open();
		waitFor(() -> shadowOf(web(signedIn)).getLastLoadedUrl() != null);
		assertEquals(page(signedIn) + "&authtoken=" + token, shadowOf(web(signedIn)).getLastLoadedUrl());
	}

	@Test
	public void aRefusedTokenLogsOutLoadsThePageWithoutItAndItsLoginButtonShowsLogin() {
		// A token the API never issued, so the check refuses it.
		TestSupport.signIn(accountId, EMAIL, "stale");
		TicketPurchaseActivity activity = open();
		waitFor(() -> shadowOf(web(activity)).getLastLoadedUrl() != null);
		// A refused token costs the user the whole session: the page loads without the token, the
		// user is logged out, the stored token becomes empty, and the invalid-token dialog is
		// shown.
		assertEquals(page(activity), shadowOf(web(activity)).getLastLoadedUrl());
		assertFalse(user().isLoggedIn());
		assertEquals("", user().getAuthToken());
		assertEquals(activity.getString(R.string.authtoken_invalid_title), latestDialog()[0]);

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the fragment transaction that the button posted, so the
		// LoginFragment is visible before the test asserts it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag(LoginFragment.TAG).isVisible());
		((EditText) activity.findViewById(R.id.login_email_edit)).setText(EMAIL);
		((EditText) activity.findViewById(R.id.login_password_edit)).setText("secret");
		activity.findViewById(R.id.login_button).performClick();
		// A successful login removes the LoginFragment. The activity stays open, and the user is
		// stored as logged in.
		waitFor(() -> activity.getFragmentManager().findFragmentByTag(LoginFragment.TAG) == null);
		assertFalse(activity.isFinishing());
		assertTrue(user().isLoggedIn());
	}

	@Test
	public void pageCallbacksLogInOnlyFromTheTicketsHostAlertFailAndFinish() {
		TicketPurchaseActivity activity = open();
		WebView view = web(activity);
		WebViewClient client = shadowOf(view).getWebViewClient();

		// The token is the text between "token=" and "&emailaddress", taken whole: "T/1=" keeps
		// both its slash and its equals sign.
		client.shouldOverrideUrlLoading(view, "mivivio://setauthtoken/token=T/1=&emailaddress=" + EMAIL);
		assertTrue(user().isLoggedIn());
		assertEquals("T/1=", user().getAuthToken());
		assertEquals(EMAIL, user().getEmail());
		client.shouldOverrideUrlLoading(view, "http://elsewhere.example/page");
		// A link to another host is not intercepted; the view loads it.
		assertEquals("http://elsewhere.example/page", view.getUrl());
		client.shouldOverrideUrlLoading(view, "mivivio://setauthtoken/token=T2&emailaddress=x@example.com");
		// The view is now on another host, so this setauthtoken link is ignored and the token
		// stays "T/1=". Whether the callback is honoured therefore depends on the view's current
		// page.
		assertEquals("T/1=", user().getAuthToken());

		client.shouldOverrideUrlLoading(view, "mivivio://alert/title=Card+declined&message=Try%20another+card");
		// Both "+" and "%20" decode to a space in the title and the message.
		assertEquals(Arrays.asList("Card declined", "Try another card"), Arrays.asList(latestDialog()));
		client.shouldOverrideUrlLoading(view, "mivivio://alert/title=Holiday&message=No+buses+on+12/25");
		// A slash inside the message is kept, so "12/25" survives and does not split the
		// parameters.
		assertEquals(Arrays.asList("Holiday", "No buses on 12/25"), Arrays.asList(latestDialog()));
		client.shouldOverrideUrlLoading(view, "mivivio://alert/title=Only");
		// An alert link with no message falls back to the generic error title.
		assertEquals(activity.getString(R.string.generic_error_title), latestDialog()[0]);

		client.shouldOverrideUrlLoading(view, "http://127.0.0.1:8089/purchase/help.mp4");
		assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());

		View unavailable = activity.findViewById(R.id.page_unavailable);
		// A load error on the page shows the page-unavailable view and blanks the WebView to
		// about:blank.
		client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "offline", page(activity));
		assertEquals(View.VISIBLE, unavailable.getVisibility());
		assertEquals("about:blank", view.getUrl());

		// The API URL plus "finished" hides the unavailable view again and starts GetTokensService
		// with getTokenOfDay set to true.
		client.shouldOverrideUrlLoading(view, Utilities.getApiUrl(activity) + "finished");
		assertEquals(View.GONE, unavailable.getVisibility());
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(GetTokensService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("getTokenOfDay", false));
		// From the finished page Back leaves instead of stepping back into the purchase.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlyANumericPurchaseAddressIsOpenedOverPlainHttp() {
		Application app = RuntimeEnvironment.getApplication();
		// Wraps the application so that only R.string.ticket_purchase returns a host name; every
		// other string id is looked up normally.
		Context named = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				Resources base = super.getResources();
				return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.ticket_purchase ? "tickets2.example.com/purchase" : super.getString(id);
					}
				};
			}
		};
		// A named host gets https and a trailing slash. The numeric address that the app's own
		// resource holds gets plain http.
		assertEquals("https://tickets2.example.com/purchase/", Utilities.getTicketsUrl(named));
		assertEquals("http://127.0.0.1:8089/purchase/", Utilities.getTicketsUrl(app));
	}

	@Test
	public void backStepsOverTermsAndPayPalTwoPagesOnlyOnce() {
		TicketPurchaseActivity activity = open();
		WebView view = web(activity);
		ShadowWebView shadow = shadowOf(view);
		// Lets every Back press reach goBack instead of finishing the activity.
		shadow.setCanGoBack(true);

		shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8089/purchase/about-payment-methods");
		activity.onBackPressed();
		activity.onBackPressed();
		// On the payment-methods page, the first Back press calls goBack twice and the second
		// calls it once, which gives 3. The double step happens only once.
		assertEquals(3, shadow.getGoBackInvocations());

		shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8089/purchase/proxy_form?order=1");
		activity.onBackPressed();
		activity.onBackPressed();
		// The proxy form works the same way: 3 more calls, so 6 in total.
		assertEquals(6, shadow.getGoBackInvocations());
	}

	@Test
	public void forgotPasswordAsksTheApiAndReturnsToThePageThenTicketsHomeOpensMyTickets() {
		TicketPurchaseActivity activity = open();
		WebView view = web(activity);
		WebViewClient client = shadowOf(view).getWebViewClient();

		client.shouldOverrideUrlLoading(view, "mivivio://forgotpassword/");
		// The forgotpassword link shows ForgotPasswordFragment through a posted transaction, so
		// the looper is idled before its fields are filled.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.forgot_email_edit)).setText(EMAIL);
		activity.findViewById(R.id.reset_password_button).performClick();
		waitFor(() -> activity.getFragmentManager().findFragmentByTag(ForgotPasswordFragment.TAG) == null);
		// The reset request reaches the account API with the typed email, and the fragment is
		// removed once it completes.
		assertEquals(Arrays.asList(EMAIL), AccountsApi.resetRequests());

		client.shouldOverrideUrlLoading(view, "mivivio://ticketshome/");
		// The ticketshome link opens TicketsActivity and finishes this screen.
		assertEquals(TicketsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
