package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.RegisteredDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves the list of registered devices for the current user so we can determine if this is a
 * new device.
 */

public class GetDeviceRegistrationStatusService extends BaseService {

    private String accountId;

    /**
     * The constructor that requires a Context; context is the activity's context (required for all
     * services), and also the message handler (which allows the service to call a method within the
     * handler in the activity when the server response is processed)
     *
     * @param context   The current context.
     * @param handler   The message handler for when the server returns a response.
     * @param accountId The account UUID.
     */
    public GetDeviceRegistrationStatusService(Context context,
                                              Handler handler, String accountId) {
        super(context, MyHttpClient.METHOD_GET, handler);
        this.accountId = accountId;
    }

    @Override
    public String getHost() {
        return Utilities.getApiHost(this.context);
    }

    @Override
    public String getUri() {
        // The account id is inserted into the query string without encoding. Only active
        // registrations are requested.
        return "accounts/devices?accountUuid=" + accountId + "&active=true";
    }

    @Override
    public String createRequest() {
        return null;
    }

    @Override
    public boolean processResponse(String response) {
        boolean result = false;

        if (isResponseOk(response)) {
            try {
                JSONObject responseObject = new JSONObject(response);

                // A successful status without a "result" array still counts as failure.
                if (responseObject.has("result")) {
                    result = setData(responseObject.getJSONArray("result"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * Processes the JSONObject representation of the server response.
     *
     * @param registrationsArray The "result" array of the server response
     * @return Always true; parse errors are only logged
     */
    private boolean setData(JSONArray registrationsArray) {
        // An exception part way through the array skips the store, so the previously stored
        // devices remain even though true is returned.
        boolean result = true;

        try {
            List<RegisteredDevice> deviceRegistrations = new ArrayList<RegisteredDevice>();
            int len = registrationsArray.length();
            JSONObject data;
            for (int i = 0; i < len; i++) {
                RegisteredDevice rd = new RegisteredDevice();
                data = registrationsArray.getJSONObject(i);

                // Every field is optional. Missing numbers become 0, strings become "" and flags
                // become false.
                rd.setMappingId(data.has("id") ? data.getInt("id") : 0);
                rd.setAppVersion(data.has("app_version") ? data.getString("app_version") : "");
                rd.setName(data.has("name") ? data.getString("name") : "");
                String created = data.has("created") ? data.getString("created") : "";
                rd.setCreated(Utilities.dateStringToTimestamp(created));
                // The flag is read as a string, so both JSON true and "true" (any case) parse as
                // true; anything else is false.
                rd.setActive(data.has("active") ? Boolean.parseBoolean(data
                        .getString("active")) : false);
                rd.setPrimary(data.has("primary") ? Boolean.parseBoolean(data
                        .getString("primary")) : false);


                // missing objects fall back to the default values below
                JSONObject deviceObject = data.has("device") ? data.getJSONObject("device") : new JSONObject();
                rd.setDeviceId(deviceObject.has("id") ? deviceObject.getInt("id") : 0);
                rd.setDeviceUuid(deviceObject.has("uuid") ? deviceObject.getString("uuid") : "");
                rd.setCategory(deviceObject.has("category") ? deviceObject.getString("category") : "");
                rd.setOs(deviceObject.has("os") ? deviceObject.getString("os") : "");
                rd.setOsVersion(deviceObject.has("os_version") ? deviceObject.getString("os_version") : "");
                rd.setModel(deviceObject.has("model") ? deviceObject.getString("model") : "");


                // Only the account id is taken from the nested account object.
                JSONObject accountObject = data.has("account") ? data.getJSONObject("account") : new JSONObject();
                rd.setAccountId(accountObject.has("id") ? accountObject.getInt("id") : 0);
                deviceRegistrations.add(rd);
            }

            RuntimeData.getInstance().setRegisteredDevices(deviceRegistrations);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return result;
    }

}
