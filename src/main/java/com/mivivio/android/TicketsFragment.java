/*
 * Shows the stored tickets as a list, active ones first, and drives a refresh chain after a sync.
 * A sync result arrives through onSyncSuccess or onSyncFailed. Both reload tickets from
 * StoredData, move history tickets out, sort, and refill the adapter. The encryption-key fetch
 * waits on two events that can come in either order: the ticket reload and onTokensFinished,
 * coordinated through the tokensReady and showProgressForTokens flags. Keys lead to a service-day
 * fetch, and its completion dismisses the host activity's progress dialog; each listener handles
 * an error the same as success, so an error does not stop the chain.
 */
package com.mivivio.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.ConnectivityReceiver;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;
import com.mivivio.services.GetEncryptionKeysService;
import com.mivivio.services.GetServiceDayService;
import com.mivivio.services.GetTicketsService;
import com.mivivio.services.GetTokensService;
import com.mivivio.services.ThreadHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TicketsFragment extends TaggedFragment {

	private static final String TAG = TicketsFragment.class.getSimpleName();
	private static final String TEXT_ACTIVE = "Active";
	private static final String TEXT_READY = "Ready";

	private TicketsArrayAdapter adapter;
	/**
	 * True from the start of a ticket download until its listener runs, so repeated onSyncSuccess
	 * calls start only one download.
	 */
	private boolean syncing;
	/**
	 * Set by onTokensFinished and cleared once a key fetch or a dialog dismissal has used it.
	 */
	private boolean tokensReady;
	/**
	 * Set when a ticket reload finished before tokens arrived, telling onTokensFinished to start
	 * the key fetch itself.
	 */
	private boolean showProgressForTokens;
	private String sdCardDirectoryImages;

	private final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

	/**
	 * Working list, replaced on each reload; the adapter keeps the list it was built with and is
	 * refilled from this one.
	 */
	private List<Ticket> ticketsList = new ArrayList<Ticket>();
	private ThreadHandler getTicketsHandler = new ThreadHandler();
	private ThreadHandler getEncryptionHandler = new ThreadHandler();
	private ThreadHandler getServiceDayHandler = new ThreadHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listeners are attached once here; onResume and onPause only rebind and pause the
		// handlers.
		getTicketsHandler.listener = new GetTicketsListener();
		getEncryptionHandler.listener = new EncryptionListener();
		getServiceDayHandler.listener = new GetServiceDayListener();

		// Image folder under external storage, built from the slash and app-name strings; getView
		// looks up per-ticket images here.
		sdCardDirectoryImages = Environment.getExternalStorageDirectory().getPath() +
								getResources().getString(R.string.slash) +
								getResources().getString(R.string.app_name) +
								"/images";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_tickets, container, false);
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_my_tickets);

		// checkTickets and sortTickets run before the adapter sees the list, so history tickets
		// never appear as rows and active tickets come first.
		ticketsList = StoredData.getInstance(getActivity()).getTickets();
		this.checkTickets();
		this.sortTickets();

		adapter = new TicketsArrayAdapter(getActivity(), R.layout.row_ticket, ticketsList);
		ListView l_ticketsList = (ListView) root.findViewById(R.id.tickets_list);
		l_ticketsList.setAdapter(adapter);
		l_ticketsList.setEmptyView(root.findViewById(R.id.no_tickets));
		l_ticketsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {						
				// The position indexes ticketsList, which matches the adapter rows because every
				// reload adds ticketsList to the adapter in the same order.
				RuntimeData.getInstance().setCurrentTicket(ticketsList.get(position));
				Intent intent = new Intent(getActivity(), TicketPagerActivity.class);
				intent.putExtra("ticketPosition", position);
				startActivity(intent);
			}
		});

		Button b_purchaseTickets = (Button) root.findViewById(R.id.purchase_tickets);
		b_purchaseTickets.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TicketPurchaseActivity.class);
				startActivity(intent);
			}
		});

		return root;
	}

	protected void onPageSelected() {
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_my_tickets);
	}

	/**
	 * Starts a ticket download only when online and none is running; offline, it falls back to the
	 * stored tickets through onSyncFailed.
	 */
	public void onSyncSuccess() {
		if (Utilities.isOnline(getActivity())) {
			if (!syncing) {
				syncing = true;
				GetTicketsService ticketsService = new GetTicketsService(getActivity(), getTicketsHandler);
				ticketsService.execute();
			}
		}
		else {
			onSyncFailed();
		}
	}

	public void onSyncFailed() {
		// Clearing first keeps rows from being duplicated when the adapter is refilled below.
		adapter.clear();

		ticketsList = StoredData.getInstance(getActivity()).getTickets();
		this.checkTickets();
		this.sortTickets();

		int size = ticketsList.size();
		for (int i = 0; i < size; i++) {
			adapter.add(ticketsList.get(i));
		}

		// With tokens already in, no key fetch follows, so the dialog is dismissed here; otherwise
		// onTokensFinished fetches keys and the chain ends the dialog later.
		if (tokensReady) {
			((BaseActivity) getActivity()).dismissProgressDialog();
			tokensReady = false;
		}
		else {
			showProgressForTokens = true;
		}
	}

	/**
	 * Marks tokens ready, and if a reload is already waiting, starts the key fetch at once;
	 * GetTokensService is started on every call.
	 */
	public void onTokensFinished() {
		tokensReady = true;
		if (showProgressForTokens) {
			GetEncryptionKeysService getEncryptionKeysService = new GetEncryptionKeysService(getActivity(), getEncryptionHandler);
			getEncryptionKeysService.execute();
			showProgressForTokens = false;
			// These tokens are used up by this fetch, so the next refresh waits for new ones.
			tokensReady = false;
		}
		getActivity().startService(new Intent(getActivity(), GetTokensService.class));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each handler is rebound to the current activity and resumed here, paused in onPause, and
		// loses its activity in onDestroy.
		getTicketsHandler.setActivity(getActivity());
		getTicketsHandler.resume();
		getEncryptionHandler.setActivity(getActivity());
		getEncryptionHandler.resume();
		getServiceDayHandler.setActivity(getActivity());
		getServiceDayHandler.resume();

		try {
			// Exceptions from registration are printed and swallowed so resuming the fragment does
			// not fail.
			getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		getTicketsHandler.pause();
		getEncryptionHandler.pause();
		getServiceDayHandler.pause();
		try {
			// unregisterReceiver throws if the receiver is not registered, for instance after a
			// failed registration; the catch keeps onPause from failing.
			getActivity().unregisterReceiver(connectivityReceiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getTicketsHandler.setActivity(null);
		getEncryptionHandler.setActivity(null);
		getServiceDayHandler.setActivity(null);
	}

	/**
	 * Splits ticketsList into current and history tickets and persists both lists; if ticketsList
	 * is null it is reloaded once from StoredData, and if it is still null nothing changes.
	 */
	private void checkTickets() {
		List<Ticket> tempList = new ArrayList<Ticket>();
		List<Ticket> historyList = StoredData.getInstance(getActivity()).getTicketHistory();
		// One timestamp is shared by every ticket, so all states are evaluated against the same
		// moment.
		Calendar now = Calendar.getInstance();

		if (ticketsList == null) {
			ticketsList = StoredData.getInstance(getActivity()).getTickets();
			if (ticketsList == null) {
				return;
			}
		}

		for (Ticket ticket : ticketsList) {
			// Update the state of the tickets before we begin processing them.
			ticket.evaluateState(now);

			// Tickets whose state makes them "history" tickets are moved
			// to the history list.
			if (ticket.getType().equals("history")) {
				// History tickets are appended to the stored history, so this step only adds to
				// that list.
				historyList.add(ticket);
			}
			else {
				tempList.add(ticket);
			}
		}
		ticketsList = tempList;
		// The filtered list replaces the stored tickets, so history tickets are not loaded again
		// on the next reload.
		StoredData.setTickets(ticketsList);
		StoredData.getInstance(getActivity()).commitTickets();

		StoredData.setTicketHistory(historyList);
		StoredData.getInstance(getActivity()).commitTicketHistory();
	}

	/**
	 * Two stable sorts put active tickets first, with each group in ascending purchase order.
	 * Ready A bought day 1, active B day 3 and active C day 2 become A, C, B after the first sort
	 * and C, B, A after the second; the result is also saved.
	 */
	private void sortTickets() {
		// First sort by purchase date in ascending order.
		Collections.sort(ticketsList, new Comparator<Ticket>() {
			public int compare(Ticket lhs, Ticket rhs) {
				return lhs.getPurchaseDateTime().compareTo(rhs.getPurchaseDateTime());
			}
		});

		// Second sort by type putting active tickets first.
		Collections.sort(ticketsList, new Comparator<Ticket>() {
			public int compare(Ticket lhs, Ticket rhs) {
				int l = lhs.getType().equals("active") ? 1 : 0;
				int r = rhs.getType().equals("active") ? 1 : 0;
				// Active maps to 1 and anything else to 0, and the larger value sorts first; equal
				// values return 0, so the purchase order from the first sort is kept.
				return l > r ? -1 : (l == r ? 0 : 1);
			}
		});

		StoredData.setTickets(ticketsList);
		StoredData.getInstance(getActivity()).commitTickets();
	}

	/**
	 * Runs when the ticket download ends, on error too.
	 */
	private class GetTicketsListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			adapter.clear();

			ticketsList = StoredData.getInstance(getActivity()).getTickets();
			checkTickets();
			sortTickets();

			int size = ticketsList.size();
			for (int i = 0; i < size; i++) {
				adapter.add(ticketsList.get(i));
			}

			// Clears the guard so the next onSyncSuccess can start another download.
			syncing = false;
			// If tokens came first, keys are fetched now; otherwise the flag tells
			// onTokensFinished to start the fetch when tokens arrive.
			if (tokensReady) {
				GetEncryptionKeysService getEncryptionKeysService = new GetEncryptionKeysService(getActivity(), getEncryptionHandler);
				getEncryptionKeysService.execute();
				tokensReady = false;
			}
			else {
				showProgressForTokens = true;
			}
		}

		@Override
		public void threadError(Message message) {
			threadSuccess();
		}
	}

	/**
	 * Second link of the chain: once the key fetch ends, with or without an error, the service-day
	 * fetch starts.
	 */
	private class EncryptionListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			GetServiceDayService getServiceDayService = new GetServiceDayService(getActivity(), getServiceDayHandler);
			getServiceDayService.execute();
		}

		@Override
		public void threadError(Message message) {
			threadSuccess();
		}
	}

	/**
	 * Last link: the progress dialog is dismissed whether the service day arrives or fails.
	 */
	private class GetServiceDayListener implements ThreadHandler.ThreadListener {
		@Override
		public void threadSuccess() {
			((BaseActivity) getActivity()).dismissProgressDialog();
		}

		@Override
		public void threadError(Message message) {
			threadSuccess();
		}
	}

	/**
	 * Renders one ticket row; tickets is the list handed to ArrayAdapter, so clear and add in the
	 * fragment change what getView reads.
	 */
	private class TicketsArrayAdapter extends ArrayAdapter<Ticket> {

		private final int resource;
		private final List<Ticket> tickets;

		public TicketsArrayAdapter(Context context, int resource, List<Ticket> tickets) {
			super(context, resource, tickets);
			this.resource = resource;
			this.tickets = tickets;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are reused through convertView, so every field below is set on each call to
				// overwrite values left from an earlier ticket.
				convertView = LayoutInflater.from(getActivity()).inflate(resource, null);
			}

			Ticket ticket = tickets.get(position);

			TextView t_type = (TextView) convertView.findViewById(R.id.type);
			// The group heading shows only on the first row of each type, which relies on
			// sortTickets keeping same-typed tickets together; any type other than active is
			// labelled Ready.
			if ((position > 0) && ticket.getType().equals(tickets.get(position - 1).getType())) {
				t_type.setVisibility(View.GONE);
			}
			else {
				t_type.setVisibility(View.VISIBLE);
				t_type.setText(ticket.getType().equals("active") ? TEXT_ACTIVE : TEXT_READY);
			}

			TextView t_date = (TextView) convertView.findViewById(R.id.date);
			t_date.setText(getResources().getString(R.string.purchased_space) + AppConstants.DATE_FORMAT.format(ticket.getPurchaseDateTime().getTime()));

			TextView t_label = (TextView) convertView.findViewById(R.id.ticket_type);
            boolean fareZoneDesc = getResources().getBoolean(R.bool.display_fare_zone_desc);
			t_label.setText(ticket.getTicketMessage(fareZoneDesc));

			TextView t_ticketNote = (TextView) convertView.findViewById(R.id.ticket_note);
			t_ticketNote.setText(ticket.getTicketTypeNote());

            ImageView i_ticketImage = (ImageView) convertView.findViewById(R.id.ticket_image);
			String imageFilename = ticket.getTicketTypeCode() + getResources().getString(R.string.png);
			// The file name is the ticket type code plus the png string; the bitmap is decoded
			// from disk on each getView call, and the view is hidden when no file exists.
			File imageFile = new File(sdCardDirectoryImages, imageFilename);
			if (imageFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				i_ticketImage.setImageBitmap(bitmap);
				i_ticketImage.setVisibility(View.VISIBLE);
			}
			else {
				i_ticketImage.setVisibility(View.GONE);
			}

			ImageView i_ticketIcon = (ImageView) convertView.findViewById(R.id.ticket_icon);
			Calendar now = Calendar.getInstance();
			Calendar expireCal = ticket.getExpirationDateTime();
			// Calendar.compareTo returns 1 when now is after the expiration, so an expired ticket
			// gets the inactive icon even if its type is still active.
			if ((expireCal != null) && (now.compareTo(expireCal) == 1)) {
				i_ticketIcon.setImageResource(R.drawable.ic_ticket_inactive);
			}
			else if (ticket.getType().equals("active")) {
				i_ticketIcon.setImageResource(R.drawable.ic_ticket_active);
			}
			else {
				i_ticketIcon.setImageResource(R.drawable.ic_ticket_inactive);
			}

			TextView t_activationCount = (TextView) convertView.findViewById(R.id.activation_count);
			int activationCountMax = ticket.getActivationCountMax();
			// With a maximum of 0 only the count is shown, and the count picks singular or plural.
			// Otherwise the count and maximum are joined by the slash string and the maximum picks
			// the word, so count 1 with maximum 5 uses the plural.
			if (activationCountMax == 0) {
				String activations = String.valueOf(ticket.getActivationCount())
                                   + (ticket.getActivationCount() == 1
								   ? getResources().getString(R.string.activation)
								   : getResources().getString(R.string.activations));
				t_activationCount.setText(activations);
			}
			else {
				String activations = String.valueOf(ticket.getActivationCount())
								   + getResources().getString(R.string.slash)
								   + String.valueOf(activationCountMax)
                                   + (activationCountMax == 1
                      			   ? getResources().getString(R.string.activation)
								   : getResources().getString(R.string.activations));
				t_activationCount.setText(activations);
			}

			return convertView;
		}
	}
}
