// Stand-in for the hub's sync server, which cannot be had here: a small HTTP server on 127.0.0.1
// (any free port; url() gives the address to put in the "server_url" preference). It accepts the
// sessions that PendingSyncTask sends (POST /sessions, a JSON array) and hands each device the
// messages queued for it once (GET /messages?device=ID, a JSON array), as MessageSyncTask fetches
// them. Tests start and stop it.
package server.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncServer {

    private final HttpServer http;
    private final List<JSONObject> sessions = new ArrayList<>();
    private final Map<String, JSONArray> messages = new HashMap<>();

    public SyncServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/sessions", this::acceptSessions);
        http.createContext("/messages", this::sendMessages);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The sessions received so far. */
    public synchronized List<JSONObject> sessions() {
        return new ArrayList<>(sessions);
    }

    /** Queues a message for the device's next fetch. */
    public synchronized void queueMessage(String device, JSONObject message) {
        messages.computeIfAbsent(device, d -> new JSONArray()).put(message);
    }

    private void acceptSessions(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "");
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            JSONArray received = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                for (int i = 0; i < received.length(); i++) sessions.add(received.getJSONObject(i));
            }
            answer(exchange, 200, new JSONObject().put("accepted", received.length()).toString());
        } catch (JSONException e) {
            answer(exchange, 400, e.getMessage());
        }
    }

    private void sendMessages(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String device = query != null && query.startsWith("device=")
                ? URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8) : null;
        if (!exchange.getRequestMethod().equals("GET") || device == null) {
            answer(exchange, 400, "");
            return;
        }
        JSONArray queued;
        synchronized (this) {
            queued = messages.remove(device);
        }
        answer(exchange, 200, (queued == null ? new JSONArray() : queued).toString());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
