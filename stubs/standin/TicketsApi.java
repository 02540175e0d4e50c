// Stands in for the tickets part of the app's REST API (served by ApiServer on 127.0.0.1:8089):
// ticket wallets and their images, ticket events and activation syncs, day tokens, barcode
// encryption keys, service days, customer requests and exception reports, all kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Endpoints (JSON; success is 200 with "status":"success" and a "result", a refusal is 4xx with
 * "status":"error" and a "message"; all but the images need the app headers):
 * GET tickets/ticketwallet/{deviceId} answers {transactions, active, inactive, history,
 * ticketimages {typeCode: url}}; GET tickets/images/{typeCode}.png answers the PNG bytes;
 * GET ticketevents/{ticketGroupId}/{memberId} answers the events, last received first;
 * POST ticketevents [{transitid, ticketgroupid, memberid, eventtype, eventdatetime (s), eventlat, eventlon,
 * reportdeviceid, reportdevicetype}] records them, and an "activate" event activates the wallet
 * ticket; GET tokens/{yyyy-MM-dd} answers [{date, token}] from that date on; GET encryptionkeys
 * answers [{id, type, key, iv}]; GET servicedays answers [{active, typespecific, startseconds,
 * servicespan}]; POST customerrequests {transitid, ticketgroupid, comment}; POST exceptions
 * {errors: [lines]}.
 */
public final class TicketsApi {

    public static final String ACTIVE = "active";
    public static final String INACTIVE = "inactive";
    public static final String HISTORY = "history";

    private static final String IMAGES = "/tickets/images/";

    /** A wallet ticket: the JSON the wallet answers and the array it is listed in. */
    private static final class Entry {
        String group;
        JSONObject json;
    }

    /** Wallet tickets by device id. */
    private static final Map<String, List<Entry>> tickets = new LinkedHashMap<>();
    private static final Map<String, List<JSONObject>> transactions = new HashMap<>();
    private static final Map<String, byte[]> images = new LinkedHashMap<>();
    private static final Map<String, List<JSONObject>> events = new HashMap<>();
    private static final TreeMap<String, String> tokens = new TreeMap<>();
    private static final List<JSONObject> encryptionSets = new ArrayList<>();
    private static final List<JSONObject> serviceDays = new ArrayList<>();
    private static final List<JSONObject> customerRequests = new ArrayList<>();
    private static final List<String> exceptionLines = new ArrayList<>();

    private TicketsApi() {
    }

    /** Serves every path ApiServer does not give to another API. */
    public static void register(HttpServer server) {
        server.createContext("/", TicketsApi::handle);
    }

    static synchronized void reset() {
        tickets.clear();
        transactions.clear();
        images.clear();
        events.clear();
        tokens.clear();
        encryptionSets.clear();
        serviceDays.clear();
        customerRequests.clear();
        exceptionLines.clear();
    }

    //<editor-fold desc="TEST HOOKS">
    /**
     * Adds a ticket to the device's wallet in the array named by group (ACTIVE, INACTIVE or
     * HISTORY). The JSON uses the wallet keys, e.g. ticketgroupid, memberid, purchasedatetime (s).
     */
    public static synchronized void putTicket(String deviceId, String group, JSONObject ticket) {
        Entry e = new Entry();
        e.group = group;
        e.json = copy(ticket);
        tickets.computeIfAbsent(deviceId, d -> new ArrayList<>()).add(e);
    }

    /** Adds a purchase transaction to the device's wallet: firstname, lastname, cclast4. */
    public static synchronized void putTransaction(String deviceId, String ticketGroupId, String firstName,
                                                   String lastName, String ccLast4) {
        try {
            transactions.computeIfAbsent(deviceId, d -> new ArrayList<>()).add(new JSONObject()
                    .put("ticketgroupid", ticketGroupId)
                    .put("firstname", firstName)
                    .put("lastname", lastName)
                    .put("cclast4", ccLast4));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The image listed in every wallet under ticketimages for the ticket type code. */
    public static synchronized void putTicketImage(String ticketTypeCode, byte[] png) {
        images.put(ticketTypeCode, png.clone());
    }

    public static synchronized void putEncryptionSet(long id, String type, String keyBase64, String ivBase64) {
        try {
            encryptionSets.add(new JSONObject().put("id", id).put("type", type)
                    .put("key", keyBase64).put("iv", ivBase64));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void putServiceDay(boolean active, boolean typeSpecific, int startSeconds,
                                                  int serviceSpan) {
        try {
            serviceDays.add(new JSONObject().put("active", active).put("typespecific", typeSpecific)
                    .put("startseconds", startSeconds).put("servicespan", serviceSpan));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The token of a day, date as "yyyy-MM-dd". */
    public static synchronized void putToken(String date, String token) {
        tokens.put(date, token);
    }

    /** The events recorded for a ticket, last received first, as GET ticketevents answers them. */
    public static synchronized List<JSONObject> events(String ticketGroupId, String memberId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : events.getOrDefault(ticketGroupId + "/" + memberId, new ArrayList<>())) {
            list.add(0, copy(e));
        }
        return list;
    }

    /** The array the wallet ticket is listed in (ACTIVE, INACTIVE or HISTORY), or null. */
    public static synchronized String group(String deviceId, String ticketGroupId, String memberId) {
        Entry e = find(deviceId, ticketGroupId, memberId);
        return e == null ? null : e.group;
    }

    /** The customer requests received, in order: {transitid, ticketgroupid, comment}. */
    public static synchronized List<JSONObject> customerRequests() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : customerRequests) {
            list.add(copy(r));
        }
        return list;
    }

    /** The error lines of all exception reports received, in order. */
    public static synchronized List<String> exceptionLines() {
        return new ArrayList<>(exceptionLines);
    }
    //</editor-fold>

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(IMAGES) && exchange.getRequestMethod().equals("GET")) {
            String name = path.substring(IMAGES.length());
            byte[] png = name.endsWith(".png") ? images.get(name.substring(0, name.length() - 4)) : null;
            if (png != null) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            } else {
                ApiServer.send(exchange, 404, ApiServer.error("Not found.").toString());
            }
            return;
        }

        ApiServer.answer(exchange, (ex, body) -> new JSONObject().put("result",
                route(ex, ex.getRequestMethod(), path.replaceFirst("^/", "").split("/", -1), body)));
    }

    private static Object route(HttpExchange exchange, String method, String[] path, String body)
            throws JSONException {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        String first = path[0];
        if (get && path.length == 3 && first.equals("tickets") && path[1].equals("ticketwallet")) {
            return wallet(exchange, path[2]);
        }
        if (get && path.length == 3 && first.equals("ticketevents")) {
            return new JSONArray(events(path[1], path[2]));
        }
        if (post && path.length == 1 && first.equals("ticketevents")) {
            JSONArray in = new JSONArray(body);
            for (int i = 0; i < in.length(); i++) {
                JSONObject event = in.getJSONObject(i);
                record(event);
                if (event.getString("eventtype").equals("activate")) {
                    activate(event);
                }
            }
            return "recorded";
        }
        if (get && path.length == 2 && first.equals("tokens")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> t : tokens.tailMap(path[1], true).entrySet()) {
                list.put(new JSONObject().put("date", t.getKey()).put("token", t.getValue()));
            }
            return list;
        }
        if (get && path.length == 1 && first.equals("encryptionkeys")) {
            return new JSONArray(encryptionSets);
        }
        if (get && path.length == 1 && first.equals("servicedays")) {
            return new JSONArray(serviceDays);
        }
        if (post && path.length == 1 && first.equals("customerrequests")) {
            JSONObject in = new JSONObject(body);
            customerRequests.add(new JSONObject().put("transitid", in.getString("transitid"))
                    .put("ticketgroupid", in.getString("ticketgroupid"))
                    .put("comment", in.getString("comment")));
            return "sent";
        }
        if (post && path.length == 1 && first.equals("exceptions")) {
            JSONArray lines = new JSONObject(body).getJSONArray("errors");
            for (int i = 0; i < lines.length(); i++) {
                exceptionLines.add(lines.getString(i));
            }
            return "reported";
        }
        throw new ApiServer.Refused(404, "Not found.");
    }

    /** The wallet in the shape GetTicketsService parses; image links point back at this server. */
    private static JSONObject wallet(HttpExchange exchange, String deviceId) throws JSONException {
        JSONObject result = new JSONObject()
                .put("transactions", new JSONArray(transactions.getOrDefault(deviceId, new ArrayList<>())))
                .put(ACTIVE, new JSONArray())
                .put(INACTIVE, new JSONArray())
                .put(HISTORY, new JSONArray());
        for (Entry e : tickets.getOrDefault(deviceId, new ArrayList<>())) {
            result.getJSONArray(e.group).put(e.json);
        }
        JSONObject links = new JSONObject();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + IMAGES;
        for (String typeCode : images.keySet()) {
            links.put(typeCode, base + typeCode + ".png");
        }
        return result.put("ticketimages", links);
    }

    /**
     * Stores an event with the keys GetTicketEventsService reads: the time as "yyyy-MM-dd
     * HH:mm:ss.S" in GMT, the type also as the detail, and the receipt time in createddatetime.
     */
    private static void record(JSONObject in) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONObject event = new JSONObject()
                .put("createddatetime", System.currentTimeMillis() / 1000.0)
                .put("eventdatetime", format.format(new Date(in.getLong("eventdatetime") * 1000L)))
                .put("eventdetail", in.getString("eventtype"))
                .put("eventlat", in.optDouble("eventlat", 0))
                .put("eventlon", in.optDouble("eventlon", 0))
                .put("eventtype", in.getString("eventtype"))
                .put("memberid", in.getString("memberid"))
                .put("reportdeviceid", in.optString("reportdeviceid"))
                .put("reportdevicetype", in.optString("reportdevicetype"))
                .put("ticketgroupid", in.getString("ticketgroupid"))
                .put("transitid", in.optString("transitid"));
        events.computeIfAbsent(in.getString("ticketgroupid") + "/" + in.getString("memberid"),
                k -> new ArrayList<>()).add(event);
    }

    /**
     * Counts an activation on the wallet ticket with the posted event's group and member ids,
     * whichever device holds it, and lists it as active.
     */
    private static void activate(JSONObject in) throws JSONException {
        Entry e = find(null, in.getString("ticketgroupid"), in.getString("memberid"));
        if (e != null) {
            long seconds = in.getLong("eventdatetime");
            e.json.put("activationcount", e.json.optInt("activationcount") + 1);
            e.json.put("activationdatetime", seconds);
            if (!e.json.has("first_activated_on")) {
                e.json.put("first_activated_on", seconds);
            }
            if (e.group.equals(INACTIVE)) {
                e.group = ACTIVE;
            }
        }
    }

    /** The ticket with those ids in the device's wallet, or in any wallet for a null device. */
    private static Entry find(String deviceId, String ticketGroupId, String memberId) {
        for (Map.Entry<String, List<Entry>> wallet : tickets.entrySet()) {
            if (deviceId == null || wallet.getKey().equals(deviceId)) {
                for (Entry e : wallet.getValue()) {
                    if (e.json.optString("ticketgroupid").equals(ticketGroupId)
                            && e.json.optString("memberid").equals(memberId)) {
                        return e;
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
