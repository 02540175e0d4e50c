package com.mivivio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.GetTokensService;

import java.util.HashMap;
import java.util.Map;

public class TicketPurchaseFragment extends TaggedFragment {
	public static final String TAG = TicketPurchaseFragment.class.getSimpleName();
	public static final String CHECKOUT = "checkout";
	public static final String URL_FINISHED = "finished";
	private WebView webView;
	private TextView t_pageUnavailable;
	private static final String NATIVE_COMMAND = "mivivio://";
	private static final String NATIVE_FORGOT_PASSWORD = "forgotpassword";
	private static final String NATIVE_TICKETS_HOME = "ticketshome";
	private static final String TOKEN_TITLE = "token";
	private static final String TOKEN_EMAIL = "emailaddress";
	private static final String NATIVE_TOKEN = "setauthtoken";
	private static final String NATIVE_ALERT = "alert";
	private static final String ALERT_TITLE = "title";
	private static final String ALERT_MESSAGE = "message";
	/**
	 * progressShowing is true from a page start until a finish that arrives while not stopped;
	 * stopped is set in onStop and cleared in onResume.
	 */
	private boolean progressShowing, stopped;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ticket_purchase, null);
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_ticket_purchase);

		// The activity also receives this WebView through setWebView, so both act on the same
		// instance.
		webView = (WebView) root.findViewById(R.id.web_view);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		// JavaScript is on, file access is off, and the cache is not used, so each load is fetched
		// from the network.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down and up touches give the view focus if it lacks it; returning false leaves
				// the event for the WebView to handle as usual.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		((TicketPurchaseActivity) getActivity()).setWebView(webView);

		t_pageUnavailable = (TextView) root.findViewById(R.id.page_unavailable);
		// The unavailable message starts hidden and is shown only by onReceivedError.
		t_pageUnavailable.setVisibility(View.GONE);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		stopped = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		stopped = true;
	}

	/**
	 * authToken must be non-null, since isEmpty is called on it, and an empty token leaves the
	 * auth parameter off. For example, token "abc" gives <tickets URL><transit
	 * id>/?deviceid=<id>&authtoken=abc.
	 */
	public void startLoadUrl(String authToken, String departStation, String arriveStation) {
		String authComponents = "";
		if (!authToken.isEmpty()) {
			authComponents = "&authtoken=" + authToken;
		}

		String url = Utilities.getTicketsUrl(getActivity()) + Utilities.getTransitId(getActivity()) + getString(R.string.slash)
		             + "?deviceid=" + Utilities.getDeviceId(getActivity()) + authComponents;
		webView.loadUrl(url.trim());
	}

	public class MyWebViewClient extends WebViewClient {
		/**
		 * Every navigation passes through here, and the method always returns true, so the WebView
		 * never loads a URL on its own. Each branch that should show a page calls view.loadUrl
		 * itself, and each navigation first hides the unavailable message.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			t_pageUnavailable.setVisibility(View.GONE);
			// token callbacks carry the auth token, so their parameters are kept out of the log
			MyLog.e(TAG, "url: " + (url.contains(NATIVE_TOKEN) ? NATIVE_COMMAND + NATIVE_TOKEN : url));
			// The terms and PayPal branches set their activity flag and load the page; every other
			// URL clears both flags first.
			if (url.contains("about-payment-methods")) {
				((TicketPurchaseActivity) getActivity()).setViewingTermsAndConditions(true);
				view.loadUrl(url);
			} else if (url.contains("proxy_form?")) {
				((TicketPurchaseActivity) getActivity()).setViewingPayPal(true);
				view.loadUrl(url);
			} else {
				((TicketPurchaseActivity) getActivity()).setViewingTermsAndConditions(false);
				((TicketPurchaseActivity) getActivity()).setViewingPayPal(false);

				// .mp4 links open in an external app that handles video, not in this WebView.
				if (url.endsWith(".mp4")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "video/*");
					view.getContext().startActivity(intent);
				} else if (url.equalsIgnoreCase(Utilities.getApiUrl(getActivity()) + URL_FINISHED)) {
					Intent intent = new Intent(getActivity(), GetTokensService.class);
					intent.putExtra("getTokenOfDay", true);
					getActivity().startService(intent);
					view.loadUrl(url);
				} else if (url.contains(NATIVE_COMMAND)) {
					// this is an action.
					// which ever action is returned, we should handle that here, using the command passed in the URL.
					if (url.contains(NATIVE_TOKEN)) {
						// A token callback is dropped, while still reported as handled, unless the
						// page now shown comes from the tickets or API host.
						if (!isTicketsPage(view)) {
							return true;
						}
						String command = getNativeCommand(url);
						Map<String, String> paramsMap = getNativeParams(url, command);
						if (paramsMap.containsKey(TOKEN_TITLE)) {
							String authToken = paramsMap.get(TOKEN_TITLE);
							String email = "";
							if (paramsMap.containsKey(TOKEN_EMAIL)) {
								email = paramsMap.get(TOKEN_EMAIL);
							}
							// An empty token stores nothing, but the page is reloaded whenever a
							// token key is present.
							if (!Utilities.isNullOrEmpty(authToken)) {
								login(authToken, email);
							}
							view.reload();
						}
					} else {
						nativeCallbacks(url);
					}
				} else {
					view.loadUrl(url);
				}
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Only the first start before a finish shows the dialog; later starts show nothing
			// more.
			if (!progressShowing) {
				progressShowing = true;
				((BaseActivity) getActivity()).showProgressDialog();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After onStop the dialog is left alone and progressShowing stays true, so no new
			// dialog appears until a finish arrives while not stopped.
			if (!stopped) {
				((BaseActivity) getActivity()).dismissProgressDialog();
				progressShowing = false;
			}
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Resending is chosen without asking the user, so a reloaded form post is submitted
			// again.
			resend.sendToTarget();
		}

		@Override
		public void onReceivedError(final WebView webView, int errorCode, String description, String failingUrl) {
			// Each step is wrapped on its own, so a failure in stopping or blanking still lets the
			// unavailable message show.
			try {
				webView.stopLoading();
			} catch (Exception e) {
			}
			try {
				webView.loadUrl("about:blank");
			} catch (Exception e) {
			}
			t_pageUnavailable.setVisibility(View.VISIBLE);
			super.onReceivedError(webView, errorCode, description, failingUrl);
		}
	}

	private void nativeCallbacks(String url) {
		String command = getNativeCommand(url);
		Map<String, String> paramsMap = getNativeParams(url, command);

		if (command.equalsIgnoreCase(NATIVE_ALERT)) {
			// An alert needs both a title and a message; if either is missing, the generic error
			// dialog is shown instead.
			if (paramsMap.containsKey(ALERT_TITLE) && paramsMap.containsKey(ALERT_MESSAGE)) {
				new AlertDialog.Builder(getActivity())
						.setTitle(paramsMap.get(ALERT_TITLE)).setMessage(paramsMap.get(ALERT_MESSAGE))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			} else {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.generic_error_title).setMessage(R.string.generic_error_msg)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			}
		} else if (command.equalsIgnoreCase(NATIVE_TICKETS_HOME)) {
			// CLEAR_TOP brings back an existing TicketsActivity by removing the activities above
			// it, and this purchase screen finishes.
			Intent intent = new Intent(getActivity(), TicketsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().finish();
		} else if (command.equalsIgnoreCase(NATIVE_FORGOT_PASSWORD)) {
			((TicketPurchaseActivity) getActivity()).setForgotPasswordFragmentIsShowing(true);

			// The forgot-password fragment is added over the content rather than replacing it, and
			// goes on the back stack so Back removes it with the reverse slide.
			FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			ft.add(R.id.fragment_content, new ForgotPasswordFragment(), ForgotPasswordFragment.TAG);
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Returns false when nothing is loaded yet; otherwise compares the host of the shown page,
	 * ignoring case, with the tickets and API hosts.
	 */
	private boolean isTicketsPage(WebView view) {
		String current = view.getUrl();
		if (current == null) {
			return false;
		}
		String host = Uri.parse(current).getHost();
		String ticketsHost = Uri.parse(Utilities.getTicketsUrl(getActivity())).getHost();
		String apiHost = Uri.parse(Utilities.getApiUrl(getActivity())).getHost();
		return host != null && (host.equalsIgnoreCase(ticketsHost) || host.equalsIgnoreCase(apiHost));
	}

	private String getNativeCommand(String url) {
		// The command ends at the first slash after it; parameter values may hold slashes too.
		int start = url.lastIndexOf(NATIVE_COMMAND) + NATIVE_COMMAND.length();
		return url.substring(start, url.indexOf("/", start));
	}

	private Map<String, String> getNativeParams(String url, String command) {
		// Parameters start one character after the command, which follows the native prefix. For
		// example, "title=Hi&message=Ok" gives {title=Hi, message=Ok}. Only "+" and "%20" become
		// spaces, and a repeated key keeps its last value.
		String[] params = url.substring(url.lastIndexOf(NATIVE_COMMAND) + NATIVE_COMMAND.length() + command.length() + 1).split("&");
		Map<String, String> paramsMap = new HashMap<String, String>();
		for (int i = 0; i < params.length; i++) {
			String param = params[i];
			if (!TextUtils.isEmpty(param)) {
				// Every non-empty pair must contain "="; the key is the text before the first one.
				String key = param.substring(0, param.indexOf("=")).replace("+", " ").replace("%20", " ").trim();
				// The value is the rest after the key and its "=", so "a=b=c" gives key a and
				// value b=c.
				String value = param.substring(param.indexOf(key) + key.length() + 1).replace("+", " ").replace("%20", " ").trim();
				paramsMap.put(key, value);
			}
		}
		return paramsMap;
	}

	/**
	 * Changes the stored user data in place: sets the token, replaces the email only when one is
	 * given, and marks a plain login by clearing the Facebook and Google flags. setUserData and
	 * commitUserData then persist the change.
	 */
	private void login(String authToken, String email) {
		UserData userData = StoredData.getInstance(getActivity()).getUserData();
		userData.setAuthToken(authToken);
		if (!Utilities.isNullOrEmpty(email)) {
			userData.setEmail(email);
		}
		userData.setLoggedIn(true);
		userData.setLoggedInFacebook(false);
		userData.setLoggedInGoogle(false);
		StoredData.setUserData(userData);
		StoredData.getInstance(getActivity()).commitUserData();
	}
}
