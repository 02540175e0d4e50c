// Stand-in for the Twitter REST API as twitter4j 4.0.7 calls it with application-only auth
// (https://api.twitter.com): POST /oauth2/token hands out a bearer token, and
// GET /1.1/statuses/user_timeline.json?screen_name=.. answers the tweets that tests put in memory,
// newest first, in the JSON shape twitter4j parses.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers timeline requests from tweets that tests add, but only with a bearer token issued here
 * since the last reset; setDown makes every request a 503.
 */
public class TwitterStandIn implements HttpHandler {

    private static final String JSON = "application/json; charset=utf-8";

    private static final Map<String, List<JSONObject>> timelines = new HashMap<>();
    private static final Set<String> tokens = new HashSet<>();
    private static boolean down = false;

    /** Adds a tweet to the timeline of screenName, posted by the user named userName. */
    public static synchronized void addTweet(String screenName, long id, String userName, Date createdAt,
            String text) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONObject user = new JSONObject()
                    .put("id", (long) screenName.hashCode() & 0xffffffffL)
                    .put("name", userName)
                    .put("screen_name", screenName);
            timelines.computeIfAbsent(screenName, s -> new ArrayList<>()).add(new JSONObject()
                    .put("id", id)
                    .put("created_at", format.format(createdAt))
                    .put("text", text)
                    .put("user", user));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** While down, every request is refused with 503. */
    public static synchronized void setDown(boolean isDown) {
        down = isDown;
    }

    public static synchronized void reset() {
        timelines.clear();
        tokens.clear();
        down = false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (TwitterStandIn.class) {
            if (down) {
                SecureServers.send(exchange, 503, JSON, error(130, "Over capacity"));
            } else if (path.equals("/oauth2/token") && exchange.getRequestMethod().equals("POST")) {
                // Any POST gets a token, with no check of client credentials or grant_type, unlike
                // Twitter.
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                SecureServers.send(exchange, 200, JSON, "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\"}");
            } else if (path.equals("/1.1/statuses/user_timeline.json")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !authorization.startsWith("Bearer ")
                        || !tokens.contains(authorization.substring("Bearer ".length()))) {
                    SecureServers.send(exchange, 401, JSON, error(89, "Invalid or expired token."));
                } else {
                    SecureServers.send(exchange, 200, JSON, timeline(SecureServers.query(exchange).get("screen_name")));
                }
            } else {
                SecureServers.send(exchange, 404, JSON, error(34, "Sorry, that page does not exist."));
            }
        }
    }

    private static String timeline(String screenName) {
        // An unknown screen name gives an empty array, and count, since_id and max_id are ignored;
        // Twitter answers 404 and applies them.
        List<JSONObject> tweets = new ArrayList<>(timelines.getOrDefault(screenName, new ArrayList<>()));
        tweets.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("id")).reversed());
        return new JSONArray(tweets).toString();
    }

    private static String error(int code, String message) {
        return "{\"errors\":[{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}]}";
    }
}
