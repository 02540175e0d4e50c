package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.UserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the account email; the password confirms the change. On success the stored email becomes
 * the new one.
 */
public class ChangeEmailService extends BaseService {

    private String accountId;
    private String password;
    private String newEmail;

    /**
     * @param context   The current context.
     * @param handler   The message handler for when the server returns a response.
     * @param accountId The account UUID.
     * @param password  The account password.
     * @param newEmail  The new email address.
     */
    public ChangeEmailService(Context context, Handler handler, String accountId, String password, String newEmail) {
        super(context, MyHttpClient.METHOD_POST, handler);
        this.accountId = accountId;
        this.password = password;
        this.newEmail = newEmail;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {
        return "accounts/" + accountId + "/email";
    }

    @Override
    public String createRequest() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("password", password);
            jsonBody.put("new_email", newEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonBody.toString();
    }

    @Override
    public boolean processResponse(String response) {
        boolean result = isResponseOk(response);
        if (result) {
            UserData userData = StoredData.getInstance(context).getUserData();
            userData.setEmail(newEmail);
            StoredData.setUserData(userData);
            StoredData.getInstance(context).commitUserData();
        } else {
            try {
                errorMessage = new JSONObject(response).optString(TAG_SERVER_MESSAGE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
