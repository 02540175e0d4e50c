// Stand-in for the transit web service (https://ws.transit-api.example/MiviVioWS/REST/):
// getStationHashForCarrier/{carrier} answers a hash of the carrier's stations as plain text, and
// GetStationsForCarrier/{carrier} answers {"CARRIER":[{"stationid","stationname","latitude",
// "longitude"}]} (coordinates as strings), both from stations that tests put in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransitWsStandIn implements HttpHandler {

    private static final String HASH = "/MiviVioWS/REST/getStationHashForCarrier/";
    private static final String STATIONS = "/MiviVioWS/REST/GetStationsForCarrier/";

    private static final Map<String, JSONArray> stations = new HashMap<>();
    private static int stationsRequests = 0;

    /** Adds a station to the carrier's list; the carrier is the one in the URL, e.g. "mnrr". */
    public static synchronized void putStation(String carrier, String id, String name, double latitude,
            double longitude) {
        try {
            stations.computeIfAbsent(carrier, c -> new JSONArray()).put(new JSONObject()
                    .put("stationid", id)
                    .put("stationname", name)
                    .put("latitude", String.valueOf(latitude))
                    .put("longitude", String.valueOf(longitude)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The hash getStationHashForCarrier answers now. */
    public static synchronized String hash(String carrier) {
        JSONArray list = stations.get(carrier);
        return Integer.toHexString((list == null ? "[]" : list.toString()).hashCode());
    }

    /** Number of GetStationsForCarrier requests since the last reset. */
    public static synchronized int stationsRequests() {
        return stationsRequests;
    }

    public static synchronized void reset() {
        stations.clear();
        stationsRequests = 0;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(HASH)) {
            SecureServers.send(exchange, 200, "text/plain; charset=utf-8", hash(path.substring(HASH.length())));
        } else if (path.startsWith(STATIONS)) {
            SecureServers.send(exchange, 200, "application/json; charset=utf-8", stationsAnswer(path.substring(STATIONS.length())));
        } else {
            SecureServers.send(exchange, 404, "text/plain; charset=utf-8", "Not found");
        }
    }

    private static synchronized String stationsAnswer(String carrier) {
        stationsRequests++;
        JSONArray list = stations.get(carrier);
        try {
            if (list == null) {
                return new JSONObject().put("error", "Unknown carrier " + carrier).toString();
            }
            return new JSONObject().put(carrier.toUpperCase(Locale.US), list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
