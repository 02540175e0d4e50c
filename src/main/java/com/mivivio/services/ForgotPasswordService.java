package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send a password reset to the account's email.
 */
public class ForgotPasswordService extends BaseService {

    private String email;

    /**
     * @param context The current context.
     * @param handler The message handler for when the server returns a response.
     * @param email   The account email.
     */
    public ForgotPasswordService(Context context, Handler handler, String email) {
        super(context, MyHttpClient.METHOD_POST, handler);
        this.email = email;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {
        return "accounts/forgotpassword";
    }

    @Override
    public String createRequest() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonBody.toString();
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
