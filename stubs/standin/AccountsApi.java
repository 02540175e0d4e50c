// Stands in for the accounts part of the app's REST API (served by ApiServer on 127.0.0.1:8089):
// login and auth tokens, email and password changes, forgotten passwords, saved payment tokens
// and device registrations, all kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Endpoints (paths under /accounts; bodies and answers are JSON; success is 200 with
 * "status":"success", a refusal is 4xx with "status":"error" and a "message"):
 * POST login {email,password} and POST authorize {email,auth_token} answer "result" = account
 * {uuid,email,first_name,last_name,email_verified,auth_token}, login adding "payment_tokens";
 * POST forgotpassword {email}; POST {uuid}/email {password,new_email}; POST {uuid}/password
 * {old_password,new_password}; DELETE {uuid}/paymenttokens/{transitToken}; GET
 * devices?accountUuid=&active=, POST devices, PUT devices/{mappingId}, DELETE devices/{mappingId}
 * (a deleted mapping turns inactive). Every request needs the app headers.
 */
public final class AccountsApi {

    public static final class Account {
        /** UUID */
        public String id;
        /** numeric id, sent as "account":{"id"} in device answers */
        public int number;
        public String email;
        public String password;
        public String firstName;
        public String lastName;
        public boolean verified;
        public final Set<String> authTokens = new HashSet<>();
        final List<Token> tokens = new ArrayList<>();
    }

    public static final class Token {
        public String transitToken;
        public String ccType;
        public String ccLast4;
        public boolean active;
        public long createdSecs;
        public long lastUpdatedSecs;
        public int usedCount;
    }

    public static final class Device {
        public int mappingId;
        public int deviceId;
        public Account account;
        public Instant created = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        public boolean active = true;
        public String name = "";
        public String appVersion = "";
        public String uuid = "";
        public String category = "";
        public String os = "";
        public String osVersion = "";
        public String model = "";
    }

    /** Accounts by id (UUID), in the order they were added. */
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final List<Device> devices = new ArrayList<>();
    private static final Map<String, Integer> deviceIds = new HashMap<>();
    private static final List<String> resetRequests = new ArrayList<>();

    private AccountsApi() {
    }

    static void register(HttpServer server) {
        server.createContext("/accounts", AccountsApi::handle);
    }

    static synchronized void reset() {
        accounts.clear();
        devices.clear();
        deviceIds.clear();
        resetRequests.clear();
    }

    //<editor-fold desc="TEST HOOKS">
    /** Adds an account and returns its id (a UUID). */
    public static synchronized String addAccount(String email, String password, String firstName,
                                                 String lastName, boolean verified) {
        Account a = new Account();
        a.id = UUID.randomUUID().toString();
        a.number = accounts.size() + 1;
        a.email = email;
        a.password = password;
        a.firstName = firstName;
        a.lastName = lastName;
        a.verified = verified;
        accounts.put(a.id, a);
        return a.id;
    }

    public static synchronized void addPaymentToken(String accountId, String transitToken, String ccType,
                                                    String ccLast4, boolean active, long createdSecs,
                                                    long lastUpdatedSecs, int usedCount) {
        Token t = new Token();
        t.transitToken = transitToken;
        t.ccType = ccType;
        t.ccLast4 = ccLast4;
        t.active = active;
        t.createdSecs = createdSecs;
        t.lastUpdatedSecs = lastUpdatedSecs;
        t.usedCount = usedCount;
        accounts.get(accountId).tokens.add(t);
    }

    /** Issues an auth token for the account, as a login does. */
    public static synchronized String issueAuthToken(String accountId) {
        return newAuthToken(accounts.get(accountId));
    }

    /** Registers a device on the account and returns the mapping id. */
    public static synchronized int addDevice(String accountId, String deviceUuid, String name) {
        Device d = newDevice(accounts.get(accountId), deviceUuid);
        d.name = name;
        return d.mappingId;
    }

    public static synchronized Account account(String accountId) {
        return accounts.get(accountId);
    }

    /** All mappings of the account, inactive ones too. */
    public static synchronized List<Device> devices(String accountId) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices) {
            if (d.account.id.equals(accountId)) {
                list.add(d);
            }
        }
        return list;
    }

    public static synchronized List<Token> tokens(String accountId) {
        return new ArrayList<>(accounts.get(accountId).tokens);
    }

    /** The password of the account with this email, or null. */
    public static synchronized String password(String email) {
        Account a = byEmail(email);
        return a == null ? null : a.password;
    }

    /** Emails a password reset was sent to, in order. */
    public static synchronized List<String> resetRequests() {
        return new ArrayList<>(resetRequests);
    }
    //</editor-fold>

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        ApiServer.answer(exchange, (ex, body) -> route(ex.getRequestMethod(),
                ex.getRequestURI().getPath().replaceFirst("^/accounts/?", "").split("/"),
                ex.getRequestURI().getQuery(), body.isEmpty() ? new JSONObject() : new JSONObject(body)));
    }

    private static JSONObject route(String method, String[] path, String query, JSONObject in)
            throws JSONException {
        boolean post = method.equals("POST");
        boolean delete = method.equals("DELETE");
        if (path.length == 1 && post && path[0].equals("login")) {
            return login(in);
        }
        if (path.length == 1 && post && path[0].equals("authorize")) {
            return authorize(in);
        }
        if (path.length == 1 && post && path[0].equals("forgotpassword")) {
            Account a = byEmail(in.optString("email"));
            if (a == null) {
                throw new ApiServer.Refused(404, "No account uses that email.");
            }
            resetRequests.add(a.email);
            return new JSONObject();
        }
        if (path[0].equals("devices")) {
            if (path.length == 1 && method.equals("GET")) {
                return listDevices(param(query, "accountUuid"), "true".equals(param(query, "active")));
            }
            if (path.length == 1 && post) {
                Device d = newDevice(known(in.getJSONObject("account").optString("uuid")),
                        in.getJSONObject("device").optString("uuid"));
                return new JSONObject().put("result", render(update(d, in)));
            }
            if (path.length == 2 && method.equals("PUT")) {
                return new JSONObject().put("result", render(update(device(path[1]), in)));
            }
            if (path.length == 2 && delete) {
                device(path[1]).active = false;
                return new JSONObject();
            }
        }
        if (path.length == 2 && post && path[1].equals("email")) {
            return changeEmail(known(path[0]), in);
        }
        if (path.length == 2 && post && path[1].equals("password")) {
            Account a = known(path[0]);
            if (!a.password.equals(in.optString("old_password"))) {
                throw new ApiServer.Refused(401, "Incorrect password.");
            }
            a.password = in.optString("new_password");
            return new JSONObject();
        }
        if (path.length == 3 && delete && path[1].equals("paymenttokens")) {
            if (!known(path[0]).tokens.removeIf(t -> t.transitToken.equals(path[2]))) {
                throw new ApiServer.Refused(404, "Payment token not found.");
            }
            return new JSONObject();
        }
        throw new ApiServer.Refused(404, "Not found.");
    }

    private static JSONObject login(JSONObject in) throws JSONException {
        Account a = byEmail(in.optString("email"));
        if (a == null || !a.password.equals(in.optString("password"))) {
            throw new ApiServer.Refused(401, "Invalid email or password.");
        }
        JSONObject result = render(a, newAuthToken(a));
        JSONArray paymentTokens = new JSONArray();
        for (Token t : a.tokens) {
            paymentTokens.put(new JSONObject()
                    .put("account_id", a.id)
                    .put("transit_token", t.transitToken)
                    .put("cc_type", t.ccType)
                    .put("cc_last4", t.ccLast4)
                    .put("active", t.active)
                    .put("created_date", t.createdSecs)
                    .put("last_updated_date", t.lastUpdatedSecs)
                    .put("used_count", t.usedCount));
        }
        result.put("payment_tokens", paymentTokens);
        return new JSONObject().put("result", result);
    }

    private static JSONObject authorize(JSONObject in) throws JSONException {
        Account a = byEmail(in.optString("email"));
        String authToken = in.optString("auth_token");
        if (a == null || !a.authTokens.contains(authToken)) {
            throw new ApiServer.Refused(401, "The auth token is not valid.");
        }
        return new JSONObject().put("result", render(a, authToken));
    }

    private static JSONObject changeEmail(Account a, JSONObject in) throws JSONException {
        if (!a.password.equals(in.optString("password"))) {
            throw new ApiServer.Refused(401, "Incorrect password.");
        }
        String email = in.optString("new_email");
        a.email = email;
        return new JSONObject().put("result", new JSONObject().put("email", email));
    }

    private static JSONObject listDevices(String accountUuid, boolean activeOnly) throws JSONException {
        JSONArray result = new JSONArray();
        for (Device d : devices) {
            if (d.account.id.equals(accountUuid) && (d.active || !activeOnly)) {
                result.put(render(d));
            }
        }
        return new JSONObject().put("result", result);
    }

    private static Account known(String id) {
        Account a = accounts.get(id);
        if (a == null) {
            throw new ApiServer.Refused(404, "Account not found.");
        }
        return a;
    }

    private static Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private static Device device(String mappingId) {
        for (Device d : devices) {
            if (String.valueOf(d.mappingId).equals(mappingId)) {
                return d;
            }
        }
        throw new ApiServer.Refused(404, "Device registration not found.");
    }

    private static String newAuthToken(Account a) {
        String authToken = UUID.randomUUID().toString();
        a.authTokens.add(authToken);
        return authToken;
    }

    private static Device newDevice(Account a, String uuid) {
        Device d = new Device();
        d.mappingId = devices.size() + 1;
        d.deviceId = deviceIds.computeIfAbsent(uuid, u -> deviceIds.size() + 1);
        d.account = a;
        d.uuid = uuid;
        devices.add(d);
        return d;
    }

    /** Takes name, app version and device fields from a POST or PUT body. */
    private static Device update(Device d, JSONObject in) {
        d.name = in.optString("name");
        d.appVersion = in.optString("app_version");
        JSONObject device = in.optJSONObject("device");
        if (device != null) {
            d.uuid = device.optString("uuid");
            d.category = device.optString("category");
            d.os = device.optString("os");
            d.osVersion = device.optString("os_version");
            d.model = device.optString("model");
        }
        return d;
    }

    private static JSONObject render(Account a, String authToken) throws JSONException {
        return new JSONObject()
                .put("uuid", a.id)
                .put("email", a.email)
                .put("first_name", a.firstName)
                .put("last_name", a.lastName)
                .put("email_verified", a.verified)
                .put("auth_token", authToken);
    }

    private static JSONObject render(Device d) throws JSONException {
        return new JSONObject()
                .put("id", d.mappingId)
                .put("app_version", d.appVersion)
                .put("name", d.name)
                .put("created", d.created.toString())
                .put("active", d.active)
                .put("primary", false)
                .put("device", new JSONObject()
                        .put("id", d.deviceId)
                        .put("uuid", d.uuid)
                        .put("category", d.category)
                        .put("os", d.os)
                        .put("os_version", d.osVersion)
                        .put("model", d.model))
                .put("account", new JSONObject()
                        .put("id", d.account.number)
                        .put("uuid", d.account.id));
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
