package com.mivivio.services;

import android.app.IntentService;
import android.content.Intent;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the error lines MyLog collected since the last report to the remote server. The lines
 * are taken out of MyLog first, so a failed post drops them. Nothing is sent back.
 */
public class ReportExceptionsService extends IntentService {

    private static final String TAG = ReportExceptionsService.class.getSimpleName();

    public ReportExceptionsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<String> errors = MyLog.takeErrors();
        if (!errors.isEmpty()) {
            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("errors", new JSONArray(errors));
                new MyHttpClient().processHttp(MyHttpClient.METHOD_POST, Utilities.getApiHost(this),
                        "exceptions", Utilities.getHeaders(this), jsonBody.toString());
            } catch (Exception e) {
                MyLog.e(TAG, "onHandleIntent Exception: " + e);
            }
        }
    }
}
