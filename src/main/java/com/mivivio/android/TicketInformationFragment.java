/*
 * Shows the ticket held in RuntimeData as a page: holder name, route, ids, card, a per-trip
 * activation history, validity, purchase and expiry times, and a button for a service request
 * about that ticket. onCreateView binds the text views and then calls setInformationDisplay, which
 * does nothing until those views exist. Activation events are filtered from RuntimeData's ticket
 * events, and the expiry is computed on the ticket from the earliest activation and the service
 * days stored in the database. The nested dialog fragment receives the transit and ticket group
 * ids as arguments, runs a CustomerRequestService through a ThreadHandler, and a listener reports
 * success or failure with toasts.
 */
package com.mivivio.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivio.R;
import com.mivivio.db.ServiceDayDbAdapter;
import com.mivivio.db.StationInfoDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.models.ServiceDay;
import com.mivivio.models.StationInfo;
import com.mivivio.models.Ticket;
import com.mivivio.models.TicketEvent;
import com.mivivio.services.CustomerRequestService;
import com.mivivio.services.ThreadHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A page in a pager; onPageSelected points the host BaseActivity's help at this page's help
 * layout.
 */
public class TicketInformationFragment extends TaggedFragment implements Pageable {
    @SuppressWarnings("unused")
    private final static String TAG = TicketInformationFragment.class.getSimpleName();

    /**
     * Bound in onCreateView; setInformationDisplay uses a non-null t_name as its sign that the
     * layout has been inflated.
     */
    private TextView t_name;
    private TextView t_details;
    private TextView t_ticketId;
    private TextView t_invoice;
    private TextView t_creditCard;
    private TextView t_status;
    private TextView t_valid;
    private TextView t_soldOn;
    private TextView t_expires;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_ticket_information, container, false);

        t_name = (TextView) root.findViewById(R.id.name);
        t_details = (TextView) root.findViewById(R.id.details);
        t_ticketId = (TextView) root.findViewById(R.id.ticket_id);
        t_invoice = (TextView) root.findViewById(R.id.invoice);
        t_creditCard = (TextView) root.findViewById(R.id.credit_card);
        t_status = (TextView) root.findViewById(R.id.status);
        t_valid = (TextView) root.findViewById(R.id.valid);
        t_soldOn = (TextView) root.findViewById(R.id.sold_on);
        t_expires = (TextView) root.findViewById(R.id.expires);
        // Opens the service request dialog for the current ticket.
        root.findViewById(R.id.service_request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ticket is read when the button is tapped, not when the view is built, so the
                // dialog gets whichever ticket is current at that moment.
                Ticket ticket = RuntimeData.getInstance().getCurrentTicket();
                ServiceDialogFragment.newInstance(ticket.getTransitId(), ticket.getTicketGroupId())
                        .show(((BaseActivity) getActivity()).getSupportFragmentManager(), "serviceRequest");
            }
        });

        setInformationDisplay(getActivity());

        return root;
    }

    /**
     * Fills every view from the current ticket, opening the station and service-day tables through
     * the given context. Each status line is written from scratch on the first trip, so calling
     * this again replaces the text rather than appending to it.
     */
    public void setInformationDisplay(Context context) {
        if (t_name != null) {
            final Ticket ticket = RuntimeData.getInstance().getCurrentTicket();

            // Stays empty unless both stations are found; otherwise it gets two lines, each
            // starting with a newline so they sit below the ticket label.
            String stationInfoStr = "";
            StationInfo departingStationInfo = null;
            StationInfo arrivingStationInfo = null;
            // The adapter is closed in the finally block, so it is released even if a station
            // lookup throws.
            StationInfoDbAdapter stationInfoDbAdapter = new StationInfoDbAdapter(context);
            if (stationInfoDbAdapter != null) {
                try {
                    stationInfoDbAdapter.open();
                    departingStationInfo = stationInfoDbAdapter.getStation(ticket.getDepartureStation());
                    arrivingStationInfo = stationInfoDbAdapter.getStation(ticket.getArrivalStation());
                } finally {
                    stationInfoDbAdapter.close();
                }
            }

            // If only one of the two stations is found, neither line is shown. The display name is
            // preferred and the plain name is the fallback when it is empty.
            if (departingStationInfo != null && arrivingStationInfo != null) {
                if (!TextUtils.isEmpty(departingStationInfo.getDisplayName())) {
                    stationInfoStr += "\n" + getString(R.string.from) + ": " + departingStationInfo.getDisplayName();
                } else {
                    stationInfoStr += "\n" + getString(R.string.from) + ": " + departingStationInfo.getName();
                }

                if (!TextUtils.isEmpty(arrivingStationInfo.getDisplayName())) {
                    stationInfoStr += "\n" + getString(R.string.to) + ": " + arrivingStationInfo.getDisplayName();
                } else {
                    stationInfoStr += "\n" + getString(R.string.to) + ": " + arrivingStationInfo.getName();
                }
            }
            // The trimmed copy is only used for the test; the untrimmed full name is what gets
            // shown. A name of only spaces or the literal text "null" becomes an empty string.
            String name = ticket.getFullName().trim();
            if (TextUtils.isEmpty(name) || name.contentEquals("null")) {
                name = "";
            } else {
                name = ticket.getFullName();
            }
            t_name.setText(name);
            t_details.setText(ticket.getTicketLabel() + stationInfoStr);
            t_ticketId.setText(ticket.getId());
            t_invoice.setText(ticket.getInvoiceId());
            t_creditCard.setText(getString(R.string.credit_card_mask) + ticket.getCreditCard());

            // Earliest activation time seen below; it stays null when nothing is activated, and
            // the expiry is then not recomputed.
            Calendar firstActiveCal = null;

            String statusStr = "";
            List<TicketEvent> emptyList = new ArrayList<TicketEvent>();
            // A non-empty list whose size differs from the ticket's activation count is re-read
            // once. If it still differs it is dropped, so the fallback branch based on the
            // ticket's own activation time is used. An empty list is taken without a retry.
            List<TicketEvent> activations = getTicketActivationEvents();
            // Retry once when the number of activation events does not match the ticket, then give up
            if (activations.size() != 0 && activations.size() != ticket.getActivationCount()) {
                activations = getTicketActivationEvents();
                if (activations.size() != 0 && activations.size() != ticket.getActivationCount()) {
                    activations = emptyList;
                }
            }

            // Reversal is safe because getTicketActivationEvents returns a new list; after it, the
            // last event in RuntimeData's order is labelled trip 1.
            Collections.reverse(activations);
            int activationsSize = activations.size();
            if (activationsSize > 0) {
                // Example: a maximum of 3 with one event gives trip 1 with its times and trips 2
                // and 3 marked pending activation. A maximum of 0 shows exactly the events found,
                // and a maximum below the event count hides the extra events.
                int numEventsToDisplay = ticket.getActivationCountMax() > 0 ?
                        ticket.getActivationCountMax() : activationsSize;
                for (int i=0; i<numEventsToDisplay; i++) {
                    if (i < activationsSize) {
                        final TicketEvent te = activations.get(i);
                        final double activationDate = te.getEventDateTime();
                        // Event times are seconds, as the multiplication by THOUSAND_MS for the
                        // Date shows; the live time is scaled by SIXTY_SECONDS, matching the
                        // fallback branch, which adds it as minutes.
                        final double activationDeactivationDate = te.getEventDateTime()
                            + (ticket.getActivationLiveTime() * AppConstants.SIXTY_SECONDS);
                        final String deactivateStr = getDeactivateString(activationDeactivationDate);
                        final Date activationDateDate = new Date((long) (activationDate * AppConstants.THOUSAND_MS));
                        Calendar activatedCal = Calendar.getInstance();
                        activatedCal.setTime(activationDateDate);
                        // The earliest activation is kept whatever the list order, because the
                        // expiry is counted from it.
                        if (firstActiveCal == null || activatedCal.before(firstActiveCal)) {
                            firstActiveCal = activatedCal;
                        }
                        String activatedStr = AppConstants.DATE_FORMAT.format(activationDateDate) +
                            getString(R.string.single_space) + getString(R.string.dash) +
                            getString(R.string.single_space) +
                            AppConstants.TIME_FORMAT.format(activatedCal.getTime());
                        final Date deactivatesDate = new Date((long) (activationDeactivationDate * AppConstants.THOUSAND_MS));
                        Calendar deactivatedCal = Calendar.getInstance();
                        deactivatedCal.setTime(deactivatesDate);
                        String deactivateDateStr = AppConstants.DATE_FORMAT.format(deactivatesDate) +
                            getString(R.string.single_space) + getString(R.string.dash) +
                            getString(R.string.single_space) +
                            AppConstants.TIME_FORMAT.format(deactivatedCal.getTime());
                        statusStr = getString(R.string.trip) + String.valueOf(i + 1) + getString(R.string.newline) +
                            getString(R.string.activated_colon) + activatedStr + getString(R.string.newline) +
                            deactivateStr + getString(R.string.colon) +
                            getString(R.string.single_space) + deactivateDateStr;
                        // Trip numbers are i + 1, so index 0 is shown as trip 1.
                        if (i == 0) {
                            t_status.setText(statusStr);
                        } else {
                            t_status.setText(t_status.getText() + getString(R.string.newline) + statusStr);
                        }
                    } else {
                        // Slots past the events found are shown as pending; this only happens when
                        // the maximum exceeds the event count.
                        if (i == 0) {
                            t_status.setText(getString(R.string.trip) + String.valueOf(i + 1) +
                                getString(R.string.newline) + getString(R.string.pending_activation));
                        } else {
                            t_status.setText(t_status.getText() + getString(R.string.newline) +
                                getString(R.string.trip) + String.valueOf(i + 1) + getString(R.string.newline) +
                                getString(R.string.pending_activation));
                        }
                    }
                }
            } else {
                // Activation times at or below the default timestamp count as no activation, so
                // the raw ticket status is shown instead of activation and deactivation dates.
                if (ticket.getActivationDateTime().getTimeInMillis() / AppConstants.THOUSAND_MS > Ticket.DEFAULT_ACTIVATION_TIMESTAMP) {
                    // Deactivation is the ticket's activation time plus the live time in minutes,
                    // compared with the current time to choose between the two labels.
                    final Date activateDate = ticket.getActivationDateTime().getTime();
                    Calendar activatedCal = Calendar.getInstance();
                    activatedCal.setTime(activateDate);
                    firstActiveCal = activatedCal;
                    Calendar deactivatesCal = Calendar.getInstance();
                    deactivatesCal.setTime(activateDate);
                    deactivatesCal.add(Calendar.MINUTE, ticket.getActivationLiveTime());
                    final Calendar nowCal = Calendar.getInstance();
                    final String deactivateStr;
                    if (deactivatesCal.after(nowCal)) {
                        deactivateStr = getString(R.string.deactivates_on);
                    } else {
                        deactivateStr = getString(R.string.deactivated_on);
                    }
                    final String deactivateDateStr = AppConstants.DATE_FORMAT.format(deactivatesCal.getTime()) + getString(R.string.single_space) +
                        getString(R.string.dash) + getString(R.string.single_space) +
                        AppConstants.TIME_FORMAT.format(deactivatesCal.getTime());
                    t_status.setText(getString(R.string.activated_colon) +
                        AppConstants.FULL_DATE_TIME_FORMAT.format(ticket.getActivationDateTime().getTime()) +
                        getString(R.string.newline) +
                        deactivateStr + getString(R.string.colon) +
                        getString(R.string.single_space) + deactivateDateStr);
                } else {
                    // No activation events and no activation after the default timestamp, so only
                    // the status text is shown.
                    t_status.setText(ticket.getStatus());
                }
            }

            final Date validStartDate = ticket.getValidStartDateTime().getTime();
            String validDateStr = AppConstants.DATE_FORMAT.format(validStartDate) + getString(R.string.single_space) +
                getString(R.string.dash) + getString(R.string.single_space) + AppConstants.TIME_FORMAT.format(validStartDate);
            t_valid.setText(validDateStr);

            t_soldOn.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(ticket.getPurchaseDateTime().getTime()));

            // The expiry is recomputed on the ticket only when an activation time is known, the
            // ticket has a positive expiration span and its status does not contain "Pending"; the
            // service days are read from the database and passed along.
            if (firstActiveCal != null
                    && ticket.getExpirationSpan() > 0
                    && !ticket.getStatus().contains("Pending")) {
                ServiceDayDbAdapter serviceDayDbAdapter = new ServiceDayDbAdapter(getActivity());
                serviceDayDbAdapter.open();
                List<ServiceDay> serviceDays = serviceDayDbAdapter.getAllServiceDays();
                serviceDayDbAdapter.close();
                ticket.setExpirationDateTime(firstActiveCal, serviceDays);
            }

            // When the ticket has no expiration time, t_expires keeps whatever text it had.
            if (ticket.getExpirationDateTime() != null) {
                t_expires.setText(AppConstants.FULL_DATE_TIME_FORMAT.format(ticket.getExpirationDateTime().getTime()));
            }
        }
    }

    /**
     * Both values are in seconds; a deactivation time equal to now counts as already deactivated.
     */
    private String getDeactivateString(double activationDeactivationDate) {
        final Calendar cal = Calendar.getInstance();
        final double now = cal.getTimeInMillis() / AppConstants.THOUSAND_MS;
        String deactivateStr = "";
        if (activationDeactivationDate > now) {
            deactivateStr = getString(R.string.deactivates_on);
        } else {
            deactivateStr = getString(R.string.deactivated_on);
        }
        return deactivateStr;
    }

    @NonNull
    private List<TicketEvent> getTicketActivationEvents() {
        List<TicketEvent> result = new ArrayList<TicketEvent>();
        List<TicketEvent> ticketEvents = RuntimeData.getInstance().getTicketEvents();
        if (ticketEvents.size() == 0) {
            ticketEvents = RuntimeData.getInstance().getTicketEvents();
            if (ticketEvents.size() == 0) {
                return result;
            }
        }
        List<TicketEvent> activations = new ArrayList<TicketEvent>();
        for (TicketEvent ticketEvent : ticketEvents) {
            if (ticketEvent.getEventDetail().toLowerCase(Locale.getDefault()).contains("activate")) {
                activations.add(ticketEvent);
            }
        }
        return activations;
    }

    /*
     * (non-Javadoc)
     * @see com.mivivio.android.Pageable#onPageSelected()
     */
    @Override
    public void onPageSelected() {
        // Assumes the host is a BaseActivity.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.setFragmentHelpResource(R.layout.help_ticket_information);
    }

    /**
     * Collects a comment about a ticket and sends it as a customer request.
     */
    public static class ServiceDialogFragment extends DialogFragment {

        private final static String TRANSIT_ID = "transitId";
        private final static String TICKET_GROUP_ID = "ticketGroupId";

        private Dialog dialog;

        /**
         * Created with the fragment; it is attached to the activity in onCreateDialog and detached
         * in onStop.
         */
        private ThreadHandler requestServiceHandler = new ThreadHandler();

        /**
         * The ids travel in the arguments Bundle so that they are still there when the framework
         * recreates the fragment.
         */
        public static ServiceDialogFragment newInstance(String transitId, String ticketGroupId) {
            ServiceDialogFragment f = new ServiceDialogFragment();

            // Supply input as an argument.
            Bundle args = new Bundle();
            args.putString(TRANSIT_ID, transitId);
            args.putString(TICKET_GROUP_ID, ticketGroupId);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.dialog_service_request);
            dialog.setTitle(R.string.service_req_dlg_title);

            requestServiceHandler.setActivity(getActivity());
            // Results from the request service come back through this listener.
            requestServiceHandler.listener = new RequestServiceListener();

            Bundle args = getArguments();
            final String transitId = args.getString(TRANSIT_ID);
            final String ticketGroupId = args.getString(TICKET_GROUP_ID);

            final Button b_send = (Button) dialog.findViewById(R.id.send);
            // Send stays disabled until the comment has text; the watcher only checks the length,
            // so the click handler checks the trimmed text again and ignores whitespace-only
            // comments.
            b_send.setEnabled(false);
            final EditText e_comment = (EditText) dialog.findViewById(R.id.comment_edit);
            e_comment.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    b_send.setEnabled(s.length() > 0);
                }
            });

            b_send.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final String comment = e_comment.getText().toString().trim();
                    if (!TextUtils.isEmpty(comment)) {
                        ((BaseActivity) getActivity()).showProgressDialog();
                        CustomerRequestService requestService
                            = new CustomerRequestService(getActivity(), requestServiceHandler,
                            transitId, ticketGroupId, comment);
                        requestService.execute();
                    }
                }
            });

            return dialog;
        }

        @Override
        public void onStop() {
            super.onStop();

            // Detaching here keeps the handler from holding on to an activity that is no longer
            // visible.
            requestServiceHandler.setActivity(null);
        }

        private class RequestServiceListener implements ThreadHandler.ThreadListener {

            @Override
            public void threadSuccess() {
                // On success the dialog closes; on error it stays open with the comment so the
                // user can send it again.
                dialog.dismiss();
	    		((BaseActivity) getActivity()).dismissProgressDialog();
                Toast.makeText(getActivity(), R.string.request_sent, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void threadError(Message message) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_SHORT).show();
            }

        }

    }

}
