package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the account password; the old password confirms the change.
 */
public class ChangePasswordService extends BaseService {

    private String accountId;
    private String oldPassword;
    private String newPassword;

    /**
     * @param context     The current context.
     * @param handler     The message handler for when the server returns a response.
     * @param accountId   The account UUID.
     * @param oldPassword The current password.
     * @param newPassword The new password.
     */
    public ChangePasswordService(Context context, Handler handler, String accountId, String oldPassword, String newPassword) {
        super(context, MyHttpClient.METHOD_POST, handler);
        this.accountId = accountId;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {
        return "accounts/" + accountId + "/password";
    }

    @Override
    public String createRequest() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("old_password", oldPassword);
            jsonBody.put("new_password", newPassword);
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
