package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.PaymentToken;
import com.mivivio.models.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with email and password. On success the stored UserData becomes the logged-in account
 * and the account's saved payment tokens go to RuntimeData.
 */
public class LoginService extends BaseService {

    private String email;
    private String password;

    /**
     * @param context  The current context.
     * @param handler  The message handler for when the server returns a response.
     * @param email    The account email.
     * @param password The account password.
     */
    public LoginService(Context context, Handler handler, String email, String password) {
        super(context, MyHttpClient.METHOD_POST, handler);
        this.email = email;
        this.password = password;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {
        return "accounts/login";
    }

    @Override
    public String createRequest() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            jsonBody.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonBody.toString();
    }

    /**
     * A refusal keeps the server's "message" as the error message.
     */
    @Override
    public boolean processResponse(String response) {
        boolean result = false;
        try {
            JSONObject responseObject = new JSONObject(response);
            if (isResponseOk(response) && responseObject.has("result")) {
                JSONObject account = responseObject.getJSONObject("result");
                storeUserData(context, account);

                List<PaymentToken> paymentTokens = new ArrayList<PaymentToken>();
                if (account.has("payment_tokens")) {
                    paymentTokens = new Gson().fromJson(account.getJSONArray("payment_tokens").toString(),
                            new TypeToken<List<PaymentToken>>() {
                            }.getType());
                }
                RuntimeData.getInstance().setPaymentTokens(paymentTokens);
                result = true;
            } else {
                errorMessage = responseObject.optString(TAG_SERVER_MESSAGE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores the account of a login or authorize answer as the logged-in user and commits it.
     */
    static void storeUserData(Context context, JSONObject account) throws JSONException {
        UserData userData = StoredData.getInstance(context).getUserData();
        userData.setLoggedIn(true);
        userData.setAuthToken(account.getString("auth_token"));
        userData.setAccountId(account.getString("uuid"));
        userData.setEmail(account.getString("email"));
        userData.setFirstName(account.optString("first_name"));
        userData.setLastName(account.optString("last_name"));
        userData.setEmailVerified(account.optBoolean("email_verified"));
        StoredData.setUserData(userData);
        StoredData.getInstance(context).commitUserData();
    }
}
