package com.mivivio.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mivivio.R;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one request on a worker thread and reports the outcome to the handler in Message.arg1. The
 * codes are 0 for success, 1 when the server rejected the request (with an optional
 * "errorMessage"), 2 for no connectivity or a client-side error, and 3 for any failure while
 * errors are hidden.
 */
public abstract class BaseService implements Runnable {

    // tag for debugging
    public static final String TAG = BaseService.class.getSimpleName();

    /**
     * On the Android emulator this address reaches the host machine's loopback interface.
     */
    public static final String LOCALHOST_IP = "10.0.2.2";

    public static final String WS_PATH = "/MiviVioWS/REST/";

    /**
     * The seconds field is always written as 00, so formatted times are cut to the minute.
     */
    protected static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:00", AppConstants.getLocale());

    // possible server response status parameters
    private static final String RESPONSE_STATUS = "status";

    private static final String RESPONSE_SUCCESS = "success";

    // possible server response message parameters
    protected static final String TAG_SERVER_MESSAGE = "message";

    protected Context context;

    protected Handler handler;

    // service http method type
    protected int method;

    // server response error message
    protected String errorMessage;

    private boolean hideErrors;

    /**
     * Constructor for base service
     *
     * @param context The context of the activity
     * @param method  The service http method type
     * @param handler The service message handler
     */
    public BaseService(Context context, int method, Handler handler) {
        this.context = context;
        this.method = method;
        this.handler = handler;
    }

    public void hideErrors(boolean hideErrors) {
        this.hideErrors = hideErrors;
    }

    @Override
    public void run() {

        // gets connectivity service object
        ConnectivityManager cm =
                (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // creates new network information
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // checks if there an internet connection currently
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            // The request is only attempted when a network is connected or connecting; otherwise
            // only a failure message is sent.
            performRequest();
        } else if (handler != null) {
            // creates a new message
            Message msg = new Message();
            if (!this.hideErrors) {
                msg.arg1 = AppConstants.THREAD_BASE_ERROR;
                Bundle data = new Bundle();
                data.putString("errorMessage",
                        this.context.getResources().getString(R.string.connectivity_disabled_msg));
                msg.setData(data);
            } else {
                // With errors hidden the failure carries no bundle, so the handler gets no message
                // text.
                msg.arg1 = AppConstants.THREAD_HIDE_ERRORS;
            }
            // sends the message to the handler
            handler.sendMessage(msg);
        }
    }

    public void execute() {
        Thread connectionThread = new Thread(this);
        connectionThread.start();
    }

    /**
     * Performs the request and maps the outcome to a handler code. A null or empty body never
     * reaches processResponse.
     */
    private void performRequest() {
        String result = "";
        MyHttpClient myHttpClient = null;
        boolean baseError = false;
        try {
            // initialize the httpclient
            myHttpClient = new MyHttpClient();

            // METHOD_SIMPLE and METHOD_SIMPLE_POST_SECURE are sent without the app headers
            if (method != MyHttpClient.METHOD_SIMPLE
                    && method != MyHttpClient.METHOD_SIMPLE_POST_SECURE) {
                result = myHttpClient.processHttp(method, getHost(), getUri(),
                        Utilities.getHeaders(context), createRequest());
            } else {
                result = myHttpClient.processHttp(method, getHost(), getUri(), null, createRequest());
            }

        } catch (Exception e) {
            // The result stays "", so the empty-result branch reports the failure with baseError
            // set.
            baseError = true;
            MyLog.e(TAG, "run() Exception: " + e);
        }

        if (Utilities.isNullOrEmpty(result)) {
            sendMessageToActivity(baseError, false);
        } else {

            if (processResponse(result)) {
                sendMessageToActivity(baseError, true);
            } else {
                sendMessageToActivity(baseError, false);
            }
        }
    }

    /**
     * Sends message to the activity message handler
     *
     * @param baseError    True if there was an error in the base service
     * @param responseOkay True if the server response was ok
     */
    private void sendMessageToActivity(boolean baseError, boolean responseOkay) {
        // if the message handler has been set
        if (handler != null) {

            // creates a new message
            Message msg = new Message();
            if (!hideErrors) {
                if (baseError) {

                    // A client-side error wins over the response state and never carries a bundle.
                    msg.arg1 = AppConstants.THREAD_BASE_ERROR;
                } else {

                    if (responseOkay) {

                        msg.arg1 = AppConstants.THREAD_SUCCESS;
                    } else {

                        msg.arg1 = AppConstants.THREAD_ERROR;

                        if (!Utilities.isNullOrEmpty(errorMessage)) {

                            Bundle data = new Bundle();
                            data.putString("errorMessage", errorMessage);
                            msg.setData(data);
                        }
                    }
                }
            } else {
                if (responseOkay) {
                    msg.arg1 = AppConstants.THREAD_SUCCESS;
                } else {
                    msg.arg1 = AppConstants.THREAD_HIDE_ERRORS;
                }
            }

            // sends the message to the handler
            handler.sendMessage(msg);
        }
    }

    public abstract String createRequest();

    public abstract String getHost();

    public abstract String getUri();

    /**
     * Processes the JSONObject representation of the server response
     *
     * @param response String representation of the server response that will be converted to
     *                 JSONObject
     */
    public abstract boolean processResponse(String response);

    /**
     * Accepts either "status" equal to "success" (any case) or a boolean "success". The "status"
     * key is checked first. Empty input, invalid JSON or neither key gives false.
     */
    public static boolean isResponseOk(String response) {
        boolean responseOk = false;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject respObj = new JSONObject(response);
                if (respObj.has(RESPONSE_STATUS)) {
                    responseOk = respObj.getString(RESPONSE_STATUS)
                            .equalsIgnoreCase(RESPONSE_SUCCESS);
                } else if (respObj.has(RESPONSE_SUCCESS)) {
                    responseOk = respObj.getBoolean(RESPONSE_SUCCESS);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return responseOk;
    }
}
