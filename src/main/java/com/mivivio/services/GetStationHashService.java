package com.mivivio.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mivivio.R;

/**
 * Retrieves the current stationsHash value from the remote server
 */

public class GetStationHashService extends BaseService {

    private static final String STATION_HASH_URL =
            "https://ws.transit-api.example" + WS_PATH + "getStationHashForCarrier/";

    /**
     * The constructor that requires a Context; context is the activity's context (required for all
     * services), and also the message handler (which allows the service to call a method within the
     * handler in the activity when the server response is processed)
     *
     * @param context The current context.
     * @param handler The message handler for when the server returns a response.
     */
    public GetStationHashService(Context context, Handler handler) {
        // METHOD_SIMPLE sends no app headers. The full URL comes from getUri, so the host is null.
        super(context, MyHttpClient.METHOD_SIMPLE, handler);
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public String getUri() {
        String carrier = this.context.getResources().getString(R.string.transit_id);
        // The carrier "mnr" is sent as "mnrr". GetStationsService applies the same rule, and the
        // two must agree.
        if (carrier.equals("mnr")) {
            carrier = carrier + "r";
        }
        return STATION_HASH_URL + carrier;
    }

    @Override
    public String createRequest() {
        return null;
    }

    /**
     * Stores the server hash if it differs from the local one.
     *
     * @return True if the local hash is already up to date
     */
    @Override
    public boolean processResponse(String response) {
        boolean result = false;
        SharedPreferences sp = context.getSharedPreferences(
                "MiviVio", Context.MODE_PRIVATE);
        // The default "0" makes the first response differ, so it is stored and false is returned.
        String localStationsHash = sp.getString("localStationsHash", "0");
        if (!localStationsHash.equals(response)) {
            // A changed hash is saved and then reported to the handler as a failure (arg1 1, or 3
            // with errors hidden). This lets the caller tell "changed" apart from "up to date".
            sp.edit().putString("localStationsHash", response).commit();
        } else {
            result = true;
        }

        return result;
    }

}
