// Stands in for the app's REST API server (string resource api_host = "127.0.0.1:8089"):
// plain HTTP on 127.0.0.1:8089, in-memory state. AccountsApi serves /accounts, TicketsApi the rest.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {

    public static final int PORT = 8089;

    private static HttpServer server;

    /** A refused request: the status code and the message of its error answer. */
    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One API's answer to a request whose app headers are present; body is "" when none. */
    interface Api {
        JSONObject answer(HttpExchange exchange, String body) throws JSONException;
    }

    private ApiServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            AccountsApi.register(s);
            TicketsApi.register(s);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the server, so calls are refused as by a server that is down; start() starts it again. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Clears all state of both APIs. */
    public static synchronized void reset() {
        AccountsApi.reset();
        TicketsApi.reset();
    }

    /**
     * Answers a request: 401 without the app headers, the API's answer with "status":"success",
     * or a refusal (400 for bad JSON) as {"status":"error","message"}.
     */
    static void answer(HttpExchange exchange, Api api) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            if (!hasAppHeaders(exchange)) {
                throw new Refused(401, "Unauthorized.");
            }
            answer = api.answer(exchange, read(exchange)).put("status", "success");
        } catch (Refused e) {
            code = e.code;
            answer = error(e.getMessage());
        } catch (JSONException e) {
            code = 400;
            answer = error("Bad request.");
        }
        send(exchange, code, answer.toString());
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request body as UTF-8 text ("" when there is none). */
    static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Sends a JSON answer with the given status code and closes the exchange. */
    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** True when the app headers (Utilities.getHeaders) are present: Basic auth and transitid. */
    static boolean hasAppHeaders(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String transitId = exchange.getRequestHeaders().getFirst("transitid");
        return auth != null && auth.startsWith("Basic ") && transitId != null && !transitId.isEmpty();
    }
}
