package com.mivivio.services;

import android.content.Context;
import android.os.Handler;

import com.mivivio.R;
import com.mivivio.db.StationsDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.MyLog;
import com.mivivio.helpers.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves the list of all stations for the carrier from the remote server
 */

public class GetStationsService extends BaseService {

    /**
     * This hides BaseService.TAG inside this class.
     */
    private static final String TAG = GetStationsService.class.getSimpleName();

    private static final String STATIONS_URL =
            "https://ws.transit-api.example" + WS_PATH + "GetStationsForCarrier/";

    private String carrier;

    /**
     * The constructor that requires a Context; context is the activity's context (required for all
     * services), and also the message handler (which allows the service to call a method within the
     * handler in the activity when the server response is processed)
     *
     * @param context The current context.
     * @param handler The message handler for when the server returns a response.
     */
    public GetStationsService(Context context, Handler handler) {
        super(context, MyHttpClient.METHOD_SIMPLE, handler);

        // The carrier is resolved once here; "mnr" becomes "mnrr", the same as in
        // GetStationHashService.
        carrier = this.context.getResources().getString(R.string.transit_id);
        if (carrier.equals("mnr")) {
            carrier = carrier + "r";
        }
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public String getUri() {

        return STATIONS_URL + carrier;
    }

    @Override
    public String createRequest() {
        return null;
    }

    @Override
    public boolean processResponse(String response) {

        boolean result = false;
        if (!Utilities.isNullOrEmpty(response)) {

            try {
                JSONObject responseObject = new JSONObject(response);
                // Any "error" key makes the whole response a failure, whatever else it holds.
                if (!responseObject.has("error")) {

                    result = setData(responseObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Processes the JSONObject representation of the server response, and replaces the stations
     * in the database with them
     *
     * @param respObj JSONObject representation of the server response
     * @return True if the response contained the carrier's stations
     */
    private boolean setData(JSONObject respObj) {

        boolean result;
        try {
            JSONArray stationsArray;
            // Stations are keyed by the upper-cased carrier, e.g. "mnrr" is looked up as "MNRR".
            String carrierCaps = carrier.toUpperCase(AppConstants.getLocale());
            if (respObj.has(carrierCaps)) {
                stationsArray = respObj.getJSONArray(carrierCaps);

                StationsDbAdapter db = new StationsDbAdapter(this.context);

                if (db != null)
                    try {
                        db.open();

                        db.startInsert();

                        // The old stations are removed in the same transaction as the inserts, so
                        // an exception mid-loop rolls both back: the old stations stay, and the
                        // method returns false.
                        db.truncateStations();

                        int arraySize = stationsArray.length();

                        for (int i = 0; i < arraySize; i++) {
                            JSONObject stationJson;
                            stationJson = stationsArray.getJSONObject(i);

                            /* get data from station json */
                            String sStationId =
                                    stationJson.getString("stationid");
                            String sStationName =
                                    stationJson.getString("stationname");
                            // Coordinates arrive as strings; a non-numeric value throws and stops
                            // the loop at that station.
                            float fLatitude =
                                    Float.parseFloat(stationJson.getString("latitude"));
                            float fLongitude =
                                    Float.parseFloat(stationJson.getString("longitude"));

                            db.insertStationBulk(carrierCaps, sStationId, sStationName, fLatitude, fLongitude);
                        }
                        db.setInsertSuccessful();

                    } catch (Exception e) {
                        MyLog.e(TAG, e.toString());
                        return false;
                    } finally {
                        // end insert mode
                        db.endInsert();
                        // endInsert and close run even after a failed insert, so the database is
                        // always closed.
                        db.close();
                    }

                // True when the carrier key is present and every station was stored.
                result = true;

            } else {

                result = false;
            }

        } catch (Exception e) {

            MyLog.e(TAG,
                    "setData catch: " + e.getMessage());
            result = false;
        }

        return result;
    }

}
