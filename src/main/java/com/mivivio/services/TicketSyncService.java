package com.mivivio.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the queued ticket events (activations made on this device) to the remote server as one
 * POST and empties the queue once the server accepts them. An empty queue counts as synced. When
 * the intent carries a "messenger", one Message is sent back with arg1 RESULT_OK on success or
 * RESULT_FIRST_USER on failure.
 */
public class TicketSyncService extends IntentService {

    private static final String TAG = TicketSyncService.class.getSimpleName();

    public TicketSyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        StoredData storedData = StoredData.getInstance(this);
        List<Ticket> queue = storedData.getTicketsQueue();

        boolean success = true;
        if (queue.size() > 0) {
            success = false;
            try {
                String result = new MyHttpClient().processHttp(MyHttpClient.METHOD_POST,
                        Utilities.getApiHost(this), "ticketevents", Utilities.getHeaders(this),
                        createRequest(queue));
                if (BaseService.isResponseOk(result)) {
                    StoredData.setTicketsQueue(new ArrayList<Ticket>());
                    storedData.commitTicketsQueue();
                    success = true;
                }
            } catch (Exception e) {
                MyLog.e(TAG, "onHandleIntent Exception: " + e);
            }
        }

        Messenger messenger = intent.getParcelableExtra("messenger");
        if (messenger != null) {
            Message msg = Message.obtain();
            msg.arg1 = success ? Activity.RESULT_OK : Activity.RESULT_FIRST_USER;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                MyLog.e(TAG, "reply failed: " + e);
            }
        }
    }

    /**
     * One event per queued ticket, with the keys GetTicketEventsService reads back. The time
     * (seconds) is the ticket's activation time, or now when it has none.
     */
    private String createRequest(List<Ticket> queue) throws JSONException {
        JSONArray events = new JSONArray();
        for (Ticket ticket : queue) {
            JSONObject event = new JSONObject();
            event.put("transitid", ticket.getTransitId());
            event.put("ticketgroupid", ticket.getTicketGroupId());
            event.put("memberid", ticket.getMemberId());
            event.put("eventtype", ticket.getEventType());
            long eventMillis = ticket.getActivationDateTime() != null
                    ? ticket.getActivationDateTime().getTimeInMillis() : System.currentTimeMillis();
            event.put("eventdatetime", eventMillis / 1000L);
            event.put("eventlat", ticket.getEventLat());
            event.put("eventlon", ticket.getEventLng());
            event.put("reportdeviceid", Utilities.getDeviceId(this));
            event.put("reportdevicetype", AppConstants.DEVICE_TYPE);
            events.put(event);
        }
        return events.toString();
    }
}
