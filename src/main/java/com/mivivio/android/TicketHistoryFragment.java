/*
 * Lists the stored ticket history with an adapter that fills one row_ticket row per Ticket. The
 * list is loaded when the view is created and again each time the host calls onPageSelected, which
 * also sets this tab's help layout in BaseActivity. Each row shows the purchase date, the ticket
 * message, the type note, an inactive icon and the activation count.
 */
package com.mivivio.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.StoredData;
import com.mivivio.models.Ticket;

import java.util.List;

/**
 * Second tab of TicketsActivity: the stored ticket history, reloaded whenever the tab is selected.
 */
public class TicketHistoryFragment extends TaggedFragment {

	private ListView lv_history;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_ticket_history, container, false);

		lv_history = (ListView) root.findViewById(R.id.ticket_history_list);
		lv_history.setEmptyView(root.findViewById(R.id.no_ticket_history));
		loadHistory();

		return root;
	}

	/**
	 * This is not the Pageable method: the host calls it directly, and it can run before
	 * onCreateView, which is why the list is null-checked.
	 */
	public void onPageSelected() {
		((BaseActivity) getActivity()).setFragmentHelpResource(R.layout.help_my_tickets);
		// The tickets tab moves expired tickets into the history, so the list is re-read here.
		if (lv_history != null) {
			loadHistory();
		}
	}

	private void loadHistory() {
		// A new adapter on every load picks up whatever StoredData returns at that moment.
		lv_history.setAdapter(new HistoryArrayAdapter(getActivity(), StoredData.getInstance(getActivity()).getTicketHistory()));
	}

	/**
	 * Fills row_ticket the way the tickets tab does, without the type header and ticket image.
	 */
	private class HistoryArrayAdapter extends ArrayAdapter<Ticket> {

		public HistoryArrayAdapter(Context context, List<Ticket> tickets) {
			super(context, R.layout.row_ticket, tickets);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated without a parent; a recycled row is reused as it is.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_ticket, null);
			}

			Ticket ticket = getItem(position);

			// The type header and ticket image stay in the shared layout but are hidden for
			// history rows.
			convertView.findViewById(R.id.type).setVisibility(View.GONE);
			convertView.findViewById(R.id.ticket_image).setVisibility(View.GONE);

			TextView t_date = (TextView) convertView.findViewById(R.id.date);
			t_date.setText(getString(R.string.purchased_space) + AppConstants.DATE_FORMAT.format(ticket.getPurchaseDateTime().getTime()));

			TextView t_label = (TextView) convertView.findViewById(R.id.ticket_type);
			t_label.setText(ticket.getTicketMessage(getResources().getBoolean(R.bool.display_fare_zone_desc)));

			TextView t_ticketNote = (TextView) convertView.findViewById(R.id.ticket_note);
			t_ticketNote.setText(ticket.getTicketTypeNote());

			ImageView i_ticketIcon = (ImageView) convertView.findViewById(R.id.ticket_icon);
			i_ticketIcon.setImageResource(R.drawable.ic_ticket_inactive);

			TextView t_activationCount = (TextView) convertView.findViewById(R.id.activation_count);
			// The singular text is used only for exactly 1: a count of 1 gives 1 plus the
			// activation text, while 0 or 3 take the plural text.
			t_activationCount.setText(String.valueOf(ticket.getActivationCount())
					+ (ticket.getActivationCount() == 1 ? getString(R.string.activation) : getString(R.string.activations)));

			return convertView;
		}
	}
}
