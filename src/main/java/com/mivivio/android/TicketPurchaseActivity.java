/*
 * Hosts the ticket purchase web page and decides which auth token it loads with. Once the activity
 * is created, a stored token is checked with AuthorizeTokenService. On success the page loads with
 * the token; on failure the token is cleared, the user is marked logged out, a login prompt
 * appears and the page loads with an empty token. With no token, the page loads at once. Hosted
 * fragments report the WebView, the PayPal and terms views and the forgot-password screen through
 * setters, and onBackPressed uses that state to decide what back does.
 */
package com.mivivio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import com.mivivio.R;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;
import com.mivivio.services.AuthorizeTokenService;
import com.mivivio.services.ThreadHandler;

public class TicketPurchaseActivity extends BaseActivity implements ForgotPasswordFragment.OnPasswordResetListener {
	private WebView webView;
	/**
	 * Set by the hosted pages; onBackPressed clears each one after stepping back past it.
	 */
	private boolean isViewingPayPal;
	private boolean isViewingTermsAndConditions;
	private boolean forgotPasswordFragmentIsShowing;	
	private ThreadHandler authorizeTokenHandler = new ThreadHandler();
	
	/**
	 * Optional stations from the launch intent, passed to every startLoadUrl call; either may be
	 * null.
	 */
	private String departStation;
	private String arriveStation;
    private String startPageUrl;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // Set the title of the page
        setPageTitle(R.string.purchase_tickets);


        // Get Stations passed in the intent (optional)
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
        	// Extras are read only when present and non-empty; a missing key leaves the field
        	// null.
        	if(bundle.size() > 0) {
            	departStation = bundle.getString("departingStation");
            	arriveStation = bundle.getString("arrivingStation");
        	}
        }

        // Setup Authorize Token Handler
        authorizeTokenHandler.listener = new AuthorizeTokenListener();
    }
    
    @Override
    protected TaggedFragment onCreatePane() {
        // Create the fragment and ensure it has the correct fragment tag
    	TaggedFragment fragment = new TicketPurchaseFragment();
        fragment.setFragmentTag(TicketPurchaseFragment.TAG);

        return fragment;
    }

    /**
     * The stored user data must be non-null here. The progress dialog stays up until
     * AuthorizeTokenListener dismisses it on either outcome. If the purchase fragment is not found
     * by its tag, no page is loaded.
     */
    @Override
    protected void onPostCreate( Bundle state ) {
    	super.onPostCreate(state);

    	// Get user data -
		UserData user = StoredData.getInstance(this).getUserData();
        String authToken = user.getAuthToken();

        if (!(Utilities.isNullOrEmpty(authToken))) {
	        // Authorize Token
			showProgressDialog();
			AuthorizeTokenService authorizeTokenService = new AuthorizeTokenService(this, authorizeTokenHandler, user.getEmail(), authToken);
	        authorizeTokenService.hideErrors(true);
			authorizeTokenService.execute();
        } else {
            TicketPurchaseFragment ticketPurchaseFragment = (TicketPurchaseFragment) getFragmentManager().findFragmentByTag(TicketPurchaseFragment.TAG);
            if (ticketPurchaseFragment != null) { ticketPurchaseFragment.startLoadUrl(
            		"", departStation, arriveStation); }
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();

        // Attached again on each resume because onDestroy clears the handler's activity reference.
        authorizeTokenHandler.setActivity(this);
        authorizeTokenHandler.resume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
        authorizeTokenHandler.pause();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        authorizeTokenHandler.setActivity(null);
    }

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public void setViewingPayPal(boolean isViewingPayPal) {
		this.isViewingPayPal = isViewingPayPal;
	}

	public void setViewingTermsAndConditions(boolean isViewingTermsAndConditions) {
		this.isViewingTermsAndConditions = isViewingTermsAndConditions;
	}

	/**
	 * Order of precedence: an open help slider is hidden first, then an open forgot-password
	 * screen is popped, then the WebView steps back through its history. The activity itself
	 * closes only when there is no WebView, no history, or the current URL contains "finished".
	 */
	@Override
	public void onBackPressed() {
		HelpSlider helpSlider = getHelpSlider();
		if (helpSlider != null && helpSlider.isShowing()) { 
			helpSlider.hide();
		} else {
			if (forgotPasswordFragmentIsShowing) {
				getFragmentManager().popBackStack();
				forgotPasswordFragmentIsShowing = false;		
			} else {			
				if (webView != null) {
					if (webView.canGoBack()) {
						// Once the URL contains "finished", back leaves the activity instead of
						// going back into the purchase pages.
						if (!webView.getUrl().contains("finished")) {
							if (isViewingTermsAndConditions) {
								// Steps back two history entries and clears the terms flag. The
								// PayPal branch does the same with its flag.
								webView.goBack();
								webView.goBack();
								isViewingTermsAndConditions = false;				
							} else if (isViewingPayPal) {
								webView.goBack();
								webView.goBack();
								isViewingPayPal = false;
							} else {
								webView.goBack();
							}					
						} else {
							super.onBackPressed();				
						}
					} else {
						super.onBackPressed();				
					}				
				} else {
					super.onBackPressed();
				}			
			}			
		}		
	}

	/**
	 * Set by the hosted fragments; while true, back pops the fragment back stack instead of
	 * touching the WebView.
	 */
	protected void setForgotPasswordFragmentIsShowing(boolean isShowing) {
		forgotPasswordFragmentIsShowing = isShowing;		
	}

	/**
	 * Same effect as pressing back over the forgot-password screen.
	 */
	@Override
	public void onPasswordReset() {
		getFragmentManager().popBackStack();
		forgotPasswordFragmentIsShowing = false;		
	}

	// Authorize Token Handler
	private class AuthorizeTokenListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() { dismissProgressDialog();
       		TicketPurchaseFragment purchaseFragment = 
       				(TicketPurchaseFragment) getFragmentManager().findFragmentByTag(TicketPurchaseFragment.TAG);
       		
            if (purchaseFragment != null) { purchaseFragment.startLoadUrl(
            		StoredData.getInstance(TicketPurchaseActivity.this).getUserData().getAuthToken(), 
            		departStation, arriveStation); }
       }
		
		@Override
		public void threadError(Message message) {
			// Update and load UserData
			UserData userData = StoredData.getInstance(TicketPurchaseActivity.this).getUserData();
			// The rejected token is cleared and the user marked logged out, then saved with
			// commitUserData so later screens see the logged-out state.
			userData.setAuthToken("");
			userData.setLoggedIn(false);
			
			StoredData.setUserData(userData);
			StoredData.getInstance(TicketPurchaseActivity.this).commitUserData();

			dismissProgressDialog();
			new AlertDialog.Builder(TicketPurchaseActivity.this)
	    	.setTitle(R.string.authtoken_invalid_title)
	    	.setMessage(R.string.authtoken_invalid_msg)
	    	.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { dialog.dismiss();
       		} }) 
	    	.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
				// Login is added over fragment_content on the back stack, so back returns to the
				// purchase page.
				@Override
				public void onClick(DialogInterface dialog, int which) { dialog.dismiss();
					// Create Login Fragment
					LoginFragment loginFragment = new LoginFragment();
					loginFragment.setFragmentTag(LoginFragment.TAG);
					getFragmentManager().beginTransaction().add(R.id.fragment_content, loginFragment, LoginFragment.TAG).addToBackStack(null).commit();
	       	} }) .show();	    		       	

       		// Load the Ticket Purchase Fragment without an auth token
       		TicketPurchaseFragment ticketPurchaseFragment = 
       				(TicketPurchaseFragment)getFragmentManager().findFragmentByTag(TicketPurchaseFragment.TAG);

            // The page loads without a token right away, while the dialog is still showing.
            if (ticketPurchaseFragment != null) { ticketPurchaseFragment.startLoadUrl("", 
            		departStation, arriveStation); }
		}
	}
}
