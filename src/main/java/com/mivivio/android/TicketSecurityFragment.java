package com.mivivio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;
import com.mivivio.services.TicketSyncService;

import java.util.Calendar;
import java.util.List;

/**
 * Status page of the ticket pager: the current ticket's state and today's token, with an Activate
 * button while it is ready. An activation is stored locally and queued for TicketSyncService to
 * report.
 */
public class TicketSecurityFragment extends TaggedFragment implements Pageable {

	private TextView t_state;
	private TextView t_details;
	private TextView t_token;
	private Button b_activate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ticket_security, container, false);

		t_state = (TextView) root.findViewById(R.id.ticket_state);
		t_details = (TextView) root.findViewById(R.id.ticket_details);
		t_token = (TextView) root.findViewById(R.id.day_token);
		b_activate = (Button) root.findViewById(R.id.activate_button);
		b_activate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activate(RuntimeData.getInstance().getCurrentTicket());
				getActivity().startService(new Intent(getActivity(), TicketSyncService.class));
				showTicket();
			}
		});

		showTicket();
		return root;
	}

	@Override
	public void onPageSelected() {
		if (t_state != null) {
			showTicket();
		}
	}

	private void showTicket() {
		Ticket ticket = RuntimeData.getInstance().getCurrentTicket();
		// An active ticket whose live window has passed is ready again.
		ticket.evaluateState(Calendar.getInstance());
		// The day's token as GetTokensService stored it under its date; empty when none is stored.
		t_token.setText(getActivity().getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.getString(Utilities.getTokenDate(Calendar.getInstance()), ""));

		if (ticket.getType().equals(Ticket.ACTIVE)) {
			t_state.setText(R.string.ticket_active);
			t_details.setText(ticket.getActiveTicketDetails(getResources().getBoolean(R.bool.display_fare_zone_desc)));
			b_activate.setVisibility(View.GONE);
		} else {
			// As in the tickets list, every other type reads as ready; only an inactive one can be
			// activated.
			t_state.setText(R.string.ticket_ready);
			t_details.setText(ticket.getTicketDetails());
			b_activate.setVisibility(ticket.getType().equals(Ticket.INACTIVE) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Marks the ticket active from now, replaces it by id in the stored tickets and adds it to the
	 * stored queue that TicketSyncService sends.
	 */
	private void activate(Ticket ticket) {
		Calendar now = Calendar.getInstance();
		ticket.setType(Ticket.ACTIVE);
		ticket.setActivationType(AppConstants.TYPE_APP);
		ticket.setEventType(Ticket.EVENT_TYPE_ACTIVATE);
		ticket.setActivationDateTime(now);
		ticket.setActivatedMillis(now.getTimeInMillis());
		ticket.setActivationCount(ticket.getActivationCount() + 1);
		if (ticket.getFirstActivatedOn() == null) {
			ticket.setFirstActivatedOn(now);
		}

		StoredData storedData = StoredData.getInstance(getActivity());
		List<Ticket> tickets = storedData.getTickets();
		for (int i = 0; i < tickets.size(); i++) {
			if (tickets.get(i).getId().equals(ticket.getId())) {
				tickets.set(i, ticket);
			}
		}
		StoredData.setTickets(tickets);
		storedData.commitTickets();

		List<Ticket> queue = storedData.getTicketsQueue();
		queue.add(ticket);
		StoredData.setTicketsQueue(queue);
		storedData.commitTicketsQueue();
	}
}
