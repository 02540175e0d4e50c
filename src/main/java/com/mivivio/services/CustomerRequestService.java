/*
 * Builds a POST to the API host's customerrequests path whose body is one JSON object with the
 * transit id, ticket group id and free-text comment. Success means only that the server answered
 * ok.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a customer's service request comment about a ticket group to the remote server.
 */
public class CustomerRequestService extends BaseService {

    private String transitId;
    private String ticketGroupId;
    private String comment;

    public CustomerRequestService(Context context, Handler handler, String transitId,
                                  String ticketGroupId, String comment) {
        super(context, MyHttpClient.METHOD_POST, handler);
        this.transitId = transitId;
        this.ticketGroupId = ticketGroupId;
        this.comment = comment;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {
        return "customerrequests";
    }

    @Override
    public String createRequest() {
        JSONObject jsonBody = new JSONObject();
        try {
            // With org.json, a null value leaves its key out of the object instead of throwing.
            jsonBody.put("transitid", transitId);
            jsonBody.put("ticketgroupid", ticketGroupId);
            jsonBody.put("comment", comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonBody.toString();
    }

    @Override
    public boolean processResponse(String response) {
        // Unlike the account services, a refusal leaves errorMessage as it was, so no server text
        // is kept.
        return isResponseOk(response);
    }
}
