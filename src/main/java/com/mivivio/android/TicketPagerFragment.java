/*
 * Shows one ticket as a three-page swipe pager of barcode, status and information pages, opening
 * on the status page unless the arguments pick another. onCreateView reads the ticket position and
 * two class names before it builds the adapter. The adapter's constructor creates all three child
 * fragments up front and gives each the same position bundle. A class named in resources can
 * replace the barcode or status page; a blank or unusable name falls back to the built-in
 * fragment. Each resume fetches the current ticket's events in the background, and a successful
 * fetch refreshes the information page.
 */
package com.mivivio.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivivio.R;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.models.Ticket;
import com.mivivio.services.GetTicketEventsService;
import com.mivivio.services.ThreadHandler;

public class TicketPagerFragment extends TaggedFragment {	
	private static final String TAG = TicketPagerFragment.class.getSimpleName();
	/**
	 * Page positions, also used as keys in the adapter's SparseArray and to choose page titles.
	 */
	private static final int TAG_BARCODE = 0;
	private static final int TAG_TICKET = 1;
	private static final int TAG_INFORMATION = 2;
	
	/**
	 * Set from the arguments in onCreateView (default 0) and copied into every page's bundle under
	 * "ticketPosition".
	 */
	private int ticketPosition;
	private ViewPager vp_pager;
	private String barcodeFragmentClassName;
	private String ticketSecurityFragmentClassName;

    /**
     * Receives GetTicketEventsService results; its listener is set in onCreate, and it gets the
     * activity and resumes in onResume, pauses in onPause and drops the activity in onDestroy.
     */
    private ThreadHandler getTicketEventsHandler = new ThreadHandler();

    public class TicketFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        /**
         * Must be built after onCreateView has set ticketPosition and both class names, since they
         * are read here. A configured class must be a TaggedFragment with an accessible
         * no-argument constructor; if lookup or construction fails, the error is printed and the
         * default fragment is used.
         */
        public TicketFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            
            TaggedFragment ticketBarcodeFragment = null;
            TaggedFragment ticketFragment = null;
            
            // Set ticket position to get from fragments -
        	Bundle bundle = new Bundle();
            bundle.putInt("ticketPosition", ticketPosition);
            
            // Create Barcode Fragment Instance
            if (!TextUtils.isEmpty(barcodeFragmentClassName)){
            	try {
					@SuppressWarnings("rawtypes")
					Class cls = Class.forName(barcodeFragmentClassName);
					ticketBarcodeFragment = (TaggedFragment)cls.newInstance();
            	} catch (ClassNotFoundException e) { 
            		e.printStackTrace();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
            }
            
            // Create Base Ticket Barcode -
            if (ticketBarcodeFragment == null) {
                ticketBarcodeFragment = new TicketBarcodeFragment();
            }
         
            // Set bundle -
            ticketBarcodeFragment.setArguments(bundle);

        	
            // Create Ticket Security instance -
            if (!TextUtils.isEmpty(ticketSecurityFragmentClassName)) {
            	try {
					@SuppressWarnings("rawtypes")
					Class cls = Class.forName(ticketSecurityFragmentClassName);
					ticketFragment = (TaggedFragment)cls.newInstance();
            	} catch (ClassNotFoundException e) {
            		e.printStackTrace();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
            }
            
            // Create Base Ticket -
            if (ticketFragment == null) {
            	ticketFragment = new TicketSecurityFragment();
            }
         	            
            // Set bundle -
            ticketFragment.setArguments(bundle);
            
    		// Create Ticket-Information Fragment -
    		TaggedFragment ticketInformationFragment = new TicketInformationFragment();
    		ticketInformationFragment.setArguments(bundle);
            
            // Appended with keys 0, 1 and 2, so getCount is three and each key equals its page
            // position.
            fragments.append(TAG_BARCODE, ticketBarcodeFragment);
            fragments.append(TAG_TICKET, ticketFragment);
            fragments.append(TAG_INFORMATION, ticketInformationFragment);            
        }
        
        @Override
        public Fragment getItem(int position) {
            // SparseArray.get returns null for a key with no entry.
            return ((fragments != null)&&(fragments.size()>=position)) ? fragments.get(position) : null;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than the three pages keeps this generic title.
            CharSequence pageTitle = getResources().getString(R.string.ticket);

            switch (position) {
                case TAG_BARCODE:
                	pageTitle = getResources().getString(R.string.barcode);
                    break;
                case TAG_TICKET:
                	pageTitle = getResources().getString(R.string.status);
                    break;
                case TAG_INFORMATION:
                	pageTitle = getResources().getString(R.string.information);
                    break;
            }

            // Return Page Title
            return pageTitle;
        }
        
        @Override
        public int getCount() {
            return fragments.size();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
    	super.onCreate(savedInstanceState);
   	
        // Setup Get Ticket Events Handler
        getTicketEventsHandler.listener = new GetTicketEventsListener();
    }    
    
    /**
     * Fills in the information page before calling through; getFragment creates the page through
     * the adapter if the pager has not done so yet.
     */
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) { 	
    	// Fill In Information Display
    	populateTicketInformationDisplay();
    	
    	super.onActivityCreated(savedInstanceState); 
    }    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Define layout for this fragment 
        View view = inflater.inflate(R.layout.fragment_ticket_pager, container, false);
         
        // Set Default for Initially Viewed Page -
        int activationPage = TAG_TICKET;
        
    	// Use ticket position and page passed in the arguments, if any -
        Bundle bundle = this.getArguments();
        // Without arguments, the pager shows ticket position 0 and opens on the status page.
        if (bundle != null) {
        	ticketPosition = bundle.getInt("ticketPosition", 0);
        	activationPage = bundle.getInt("activationPage", TAG_TICKET);
        }
        
        // An empty string in either resource means the default barcode or status fragment is used.
        barcodeFragmentClassName = getResources().getString(
        		R.string.ticket_barcode_fragment_name);
        ticketSecurityFragmentClassName = getResources().getString(
        		R.string.ticket_security_fragment_name);
        
        // The pages are children of this fragment, so they are restored and removed with it.
        TicketFragmentPagerAdapter pagerAdapter = new TicketFragmentPagerAdapter(getChildFragmentManager());
        
        // Setup ViewPager -
        vp_pager = (ViewPager) view.findViewById(R.id.pager);
        vp_pager.setAdapter(pagerAdapter);  
        // activationPage must be 0, 1 or 2 to land on a real page.
        vp_pager.setCurrentItem(activationPage);

        vp_pager.setOnPageChangeListener ( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {     	
            }
            @Override
            public void onPageSelected(int position) {
            	Fragment fragment = getFragment(position);
                // Every page fragment, including any configured by class name, must implement
                // Pageable, or this cast fails.
                if (fragment != null) { ((Pageable) fragment).onPageSelected(); }
            }
        });
        
        return view;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
        getTicketEventsHandler.setActivity(getActivity());
        getTicketEventsHandler.resume();

        // Get Events For Ticket
		Ticket currentTicket = RuntimeData.getInstance().getCurrentTicket();
		// Uses the ticket held in RuntimeData, not ticketPosition, and that ticket must be
		// non-null; the request is keyed by ticket group id and member id and is sent again on
		// every resume.
		GetTicketEventsService getTicketEventsService = new GetTicketEventsService(getActivity(), getTicketEventsHandler, 
				currentTicket.getTicketGroupId(), currentTicket.getMemberId());
		getTicketEventsService.execute();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
        getTicketEventsHandler.pause();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        getTicketEventsHandler.setActivity(null);
    }
        
    
    public Fragment getFragment( int position ) {
        // instantiateItem returns the fragment the adapter already holds for this position or
        // creates it, so this works before the page is first shown; vp_pager must already be set
        // by onCreateView.
        return (Fragment) vp_pager.getAdapter().instantiateItem(vp_pager, position);
    }
    
    /**
     * Casts the information page and asks it to refresh from the activity; any exception,
     * including a failed cast, is logged and not rethrown, so the lifecycle and listener callers
     * never see it.
     */
    private void populateTicketInformationDisplay() {
        // Fill In Information Display -
        try {
        	// Get Ticket Information Fragment -
        	TicketInformationFragment ticketInformation = (TicketInformationFragment)getFragment(TAG_INFORMATION);
        	if (ticketInformation != null) { ticketInformation.setInformationDisplay(getActivity()); }
        } catch (Exception e) { MyLog.e(TAG, "populateTicketInformationDisplay Exception: " + e); }	
    }
    
    // Handle Background Thread Execution
    private class GetTicketEventsListener implements ThreadHandler.ThreadListener {
        @Override
        public void threadSuccess() {
        	populateTicketInformationDisplay();
        }
        
        /**
         * Errors are ignored, and the information page keeps its earlier content.
         */
        @Override
        public void threadError(Message message) {			
        }
    }
}
