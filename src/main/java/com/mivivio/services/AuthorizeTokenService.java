package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a stored auth token with the server. On success the stored UserData is refreshed from the
 * account in the answer. A refused token changes nothing here: the callers log the user out in
 * their threadError.
 */
public class AuthorizeTokenService extends BaseService {

    private String email;
    private String authToken;

    /**
     * @param context   The current context.
     * @param handler   The message handler for when the server returns a response.
     * @param email     The account email.
     * @param authToken The auth token to check.
     */
    public AuthorizeTokenService(Context context, Handler handler, String email, String authToken) {
        super(context, MyHttpClient.METHOD_POST, handler);
        this.email = email;
        this.authToken = authToken;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {
        return "accounts/authorize";
    }

    @Override
    public String createRequest() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            jsonBody.put("auth_token", authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonBody.toString();
    }

    @Override
    public boolean processResponse(String response) {
        boolean result = false;
        try {
            JSONObject responseObject = new JSONObject(response);
            if (isResponseOk(response) && responseObject.has("result")) {
                LoginService.storeUserData(context, responseObject.getJSONObject("result"));
                result = true;
            } else {
                errorMessage = responseObject.optString(TAG_SERVER_MESSAGE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
