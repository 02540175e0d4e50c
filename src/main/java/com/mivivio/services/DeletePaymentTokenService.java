package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes a saved payment token from the account on the server. The caller drops it from its own
 * cached list.
 */
public class DeletePaymentTokenService extends BaseService {

    private String accountId;
    private String transitToken;

    /**
     * @param context      The current context.
     * @param handler      The message handler for when the server returns a response.
     * @param accountId    The account UUID.
     * @param transitToken The token to delete.
     */
    public DeletePaymentTokenService(Context context, Handler handler, String accountId, String transitToken) {
        super(context, MyHttpClient.METHOD_DELETE, handler);
        this.accountId = accountId;
        this.transitToken = transitToken;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {
        return "accounts/" + accountId + "/paymenttokens/" + transitToken;
    }

    @Override
    public String createRequest() {
        return null;
    }

    @Override
    public boolean processResponse(String response) {
        boolean result = isResponseOk(response);
        if (!result) {
            try {
                errorMessage = new JSONObject(response).optString(TAG_SERVER_MESSAGE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
