// Stand-in for the Geotab JSON-RPC API (https://sts74.geotab.com/apiv1): answers the POSTed
// {"method":..,"params":..} requests the app sends, Authenticate and Get with typeName Device or
// DeviceStatusInfo, from buses that tests put in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeotabStandIn implements HttpHandler {

    private static final Map<String, JSONObject> buses = new LinkedHashMap<>();

    /** Adds or replaces the bus with this device id. */
    public static synchronized void putBus(String id, String name, double latitude, double longitude,
            int bearing, boolean driving) {
        try {
            buses.put(id, new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("latitude", latitude)
                    .put("longitude", longitude)
                    .put("bearing", bearing)
                    .put("isDriving", driving));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void reset() {
        buses.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(new JSONObject(SecureServers.body(exchange))).toString();
        } catch (JSONException e) {
            answer = "{\"error\":{\"message\":" + JSONObject.quote(e.getMessage()) + "}}";
        }
        SecureServers.send(exchange, 200, "application/json; charset=utf-8", answer);
    }

    private static synchronized JSONObject answer(JSONObject request) throws JSONException {
        String method = request.getString("method");
        JSONObject params = request.getJSONObject("params");
        // Any database, user name and password are accepted here, unlike Geotab, which answers an
        // error for wrong credentials.
        if (method.equals("Authenticate")) {
            JSONObject credentials = new JSONObject()
                    .put("database", params.getString("database"))
                    .put("userName", params.getString("userName"))
                    .put("sessionId", UUID.randomUUID().toString());
            return new JSONObject().put("result",
                    new JSONObject().put("credentials", credentials).put("path", "ThisServer"));
        }
        // A Get is answered here without looking at the credentials param, unlike Geotab, which
        // refuses a request whose session is not valid.
        String typeName = method.equals("Get") ? params.getString("typeName") : null;
        // The search and resultsLimit params are ignored, so every bus is returned, unlike Geotab,
        // which filters the results by them.
        if ("Device".equals(typeName)) {
            JSONArray result = new JSONArray();
            for (JSONObject bus : buses.values()) {
                result.put(new JSONObject().put("id", bus.getString("id")).put("name", bus.getString("name")));
            }
            return new JSONObject().put("result", result);
        }
        if ("DeviceStatusInfo".equals(typeName)) {
            JSONArray result = new JSONArray();
            for (JSONObject bus : buses.values()) {
                result.put(new JSONObject()
                        .put("device", new JSONObject().put("id", bus.getString("id")))
                        .put("bearing", bus.getInt("bearing"))
                        .put("latitude", bus.getDouble("latitude"))
                        .put("longitude", bus.getDouble("longitude"))
                        .put("isDriving", bus.getBoolean("isDriving")));
            }
            return new JSONObject().put("result", result);
        }
        throw new JSONException("Unsupported request: " + method + " " + typeName);
    }
}
