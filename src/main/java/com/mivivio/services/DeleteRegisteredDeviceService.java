package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

/**
 * class that handles removing a registered device from the account on the server
 */

public class DeleteRegisteredDeviceService extends BaseService {

    private Integer mappingId;

    /**
     * The constructor that requires a Context; context is the activity's context (required for all
     * services), and also the message handler (which allows the service to call a method within the
     * handler in the activity when the server response is processed)
     *
     * @param context The current context.
     * @param handler The message handler for when the server returns a response.
     * @param mapping Unique identifier of the devices table row
     */
    public DeleteRegisteredDeviceService(Context context, Handler handler, Integer mapping) {
        super(context, MyHttpClient.METHOD_DELETE, handler);
        this.mappingId = mapping;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {
        // The row id is only placed in the path; a null id becomes the text "null".
        return "accounts/devices/"+mappingId;
    }

    @Override
    public String createRequest() {
        // There is no body; the mapping id in the URI selects the row.
        return null;
    }

    @Override
    public boolean processResponse(String response) {

        MyLog.d(TAG, "deleteRegisteredDeviceService: " + response);

        // Success depends only on the status flag; no data is read from the response.
        return isResponseOk(response);
    }

}
