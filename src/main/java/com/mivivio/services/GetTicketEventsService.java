package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.TicketEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the remote server to retrieve the events of a ticket group for a member.
 */
public class GetTicketEventsService extends BaseService {

    private String m_ticketGroupId;
    private String m_memberId;

    /**
     * The constructor that requires a Context; context is the activity's context (required for all
     * services), and also the message handler (which allows the service to call a method within the
     * handler in the activity when the server response is processed)
     *
     * @param context       The current context.
     * @param handler       The message handler for when the server returns a response.
     * @param ticketGroupId The current ticket group Id
     * @param memberId      The current ticket group memberId
     */
    public GetTicketEventsService(Context context,
                                  Handler handler, String ticketGroupId, String memberId) {
        super(context, MyHttpClient.METHOD_GET, handler);
        m_ticketGroupId = ticketGroupId;
        m_memberId = memberId;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {

        // Ids are placed in the path unencoded: ticketevents/{ticketGroupId}/{memberId}.
        return "ticketevents/" + m_ticketGroupId + "/" + m_memberId;
    }

    @Override
    public String createRequest() {
        return null;
    }

    @Override
    public boolean processResponse(String response) {

        boolean success = false;

        if (isResponseOk(response)) {
            try {
                JSONObject responseObject = new JSONObject(response);

                if (responseObject.has("result")) {
                    success = setData(responseObject.getJSONArray("result"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return success;
    }

    /**
     * Processes the JSONObject representation of the server response.
     *
     * @param eventsArray The "result" array of the server response
     * @return True if the array was processed successfully
     */
    private boolean setData(JSONArray eventsArray) {
        // An empty array still returns true and replaces the stored events with an empty list.
        boolean result = true;

        try {
            List<TicketEvent> ticketEvents = new ArrayList<TicketEvent>();
            int arrayLen = eventsArray.length();
            JSONObject tickEventData;

            // Iterate through array of JSON ticket events and build a
            // TicketEvent in each loop.
            for (int i = 0; i < arrayLen; i++) {
                TicketEvent te = new TicketEvent();
                tickEventData = eventsArray.getJSONObject(i);
                // Every field is optional; missing ones are left at the TicketEvent defaults.
                if (tickEventData.has("createddatetime"))
                    te.setCreatedDateTime(tickEventData.getDouble("createddatetime"));

                if (tickEventData.has("eventdatetime")) {
                    // The Calendar only carries the parsed Date. Dividing millis by 1000
                    // truncates, e.g. 1,234,567 ms becomes 1234 s.
                    Calendar calendar = Calendar.getInstance();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                    // Times are parsed as GMT so the device time zone does not shift them.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    calendar.setTime(sdf.parse(tickEventData.getString("eventdatetime")));
                    // stored in seconds
                    te.setEventDateTime((calendar.getTimeInMillis() / 1000L));

                }
                if (tickEventData.has("eventdetail"))
                    te.setEventDetail(tickEventData.getString("eventdetail"));

                if (tickEventData.has("eventlat"))
                    te.setEventLat(tickEventData.getDouble("eventlat"));

                if (tickEventData.has("eventlon"))
                    te.setEventLng(tickEventData.getDouble("eventlon"));

                if (tickEventData.has("eventtype"))
                    te.setEventType(tickEventData.getString("eventtype"));

                if (tickEventData.has("memberid"))
                    te.setMemberId(tickEventData.getString("memberid"));

                if (tickEventData.has("reportdeviceid"))
                    te.setReportDeviceId(tickEventData.getString("reportdeviceid"));

                if (tickEventData.has("reportdevicetype"))
                    te.setReportDeviceType(tickEventData.getString("reportdevicetype"));

                if (tickEventData.has("ticketgroupid"))
                    te.setTicketGroupId(tickEventData.getString("ticketgroupid"));

                if (tickEventData.has("transitid"))
                    te.setTransitId(tickEventData.getString("transitid"));

                // Events read from the server have no reporting user and are marked as already
                // synced.
                te.setReportUserId("");
                te.setSynced(true);
                ticketEvents.add(te);
            }

            // Set the ticket events.
            RuntimeData.getInstance().setTicketEvents(ticketEvents);
        } catch (Exception e) {
            // Any failure, including an unparsable event time, discards the whole list. The
            // previously stored events remain and false is returned.
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
