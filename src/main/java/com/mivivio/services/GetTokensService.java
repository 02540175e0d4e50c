package com.mivivio.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the day tokens from today on and stores each in the
 * shared preferences under its date (Utilities.getTokenDate, "yyyy-MM-dd"). The time of the last
 * fetch is stored under LAST_TOKEN_ACCESS_MILLIS. With "getTokenOfDay" true the fetch always
 * runs; otherwise only when nothing was fetched yet today. When the intent carries a "messenger",
 * one Message is sent back whatever the outcome.
 */
public class GetTokensService extends IntentService {

    private static final String TAG = GetTokensService.class.getSimpleName();

    public GetTokensService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sp = getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        Calendar now = Calendar.getInstance();
        String today = Utilities.getTokenDate(now);
        Calendar lastAccess = Calendar.getInstance();
        lastAccess.setTimeInMillis(sp.getLong(AppConstants.LAST_TOKEN_ACCESS_MILLIS, 0L));

        if (intent.getBooleanExtra("getTokenOfDay", false)
                || !today.equals(Utilities.getTokenDate(lastAccess))) {
            try {
                String result = new MyHttpClient().processHttp(MyHttpClient.METHOD_GET,
                        Utilities.getApiHost(this), "tokens/" + today, Utilities.getHeaders(this), null);
                if (BaseService.isResponseOk(result)) {
                    // "result" is an array of {"date": "yyyy-MM-dd", "token": text}.
                    JSONArray tokens = new JSONObject(result).getJSONArray("result");
                    SharedPreferences.Editor editor = sp.edit();
                    for (int i = 0; i < tokens.length(); i++) {
                        JSONObject token = tokens.getJSONObject(i);
                        editor.putString(token.getString("date"), token.getString("token"));
                    }
                    editor.putLong(AppConstants.LAST_TOKEN_ACCESS_MILLIS, now.getTimeInMillis());
                    editor.commit();
                }
            } catch (Exception e) {
                MyLog.e(TAG, "onHandleIntent Exception: " + e);
            }
        }

        Messenger messenger = intent.getParcelableExtra("messenger");
        if (messenger != null) {
            try {
                messenger.send(Message.obtain());
            } catch (RemoteException e) {
                MyLog.e(TAG, "reply failed: " + e);
            }
        }
    }
}
