/*
 * Stand-in for the OpenPush server, which can't be had here: a small in-memory server on
 * com.sun.net.httpserver, bound to 127.0.0.1, that answers the SDK's requests from what it was
 * sent and what it holds. Register keeps one subscription per app and token; ingest and
 * app-session keep what they receive; /v1/iam answers the app's messages from the file in iamFile.
 */
package openpush.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OpenPushStandInServer {
    private final HttpServer server;
    private final String identitySecret;
    /** app|token → subscription */
    public final Map<String, JSONObject> subscriptions = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> sessions = Collections.synchronizedList(new ArrayList<>());
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** {"messages": [{"id", "app", "triggers", "pages"}, …]}; null answers no messages. */
    public volatile java.nio.file.Path iamFile;

    /** port 0 takes any free port; a null identitySecret lets any external id register. */
    public OpenPushStandInServer(int port, String identitySecret) throws IOException {
        this.identitySecret = identitySecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public JSONObject subscription(String app, String token) {
        return subscriptions.get(app + "|" + token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        JSONObject answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            log.add(exchange.getRequestMethod() + " " + path + " " + body);
            switch (path) {
                case "/v1/register": answer = register(body); status = 200; break;
                case "/v1/ingest": answer = ingest(body); status = answer == null ? 400 : 202; break;
                case "/v1/app-session": sessions.add(body); answer = new JSONObject(); status = 200; break;
                case "/v1/verify/start": case "/v1/verify/check": case "/v1/verify/resend":
                    answer = verify(path.substring("/v1/verify/".length()), body);
                    status = answer.has("error") ? 400 : 200;
                    break;
                case "/v1/iam": answer = iam(exchange.getRequestURI().getQuery()); status = 200; break;
                default: answer = error("not_found", "no such path"); status = 404;
            }
            if (answer == null) answer = error("invalid_event", "an event lacks type, app or token");
        } catch (Exception e) {
            answer = error("bad_request", String.valueOf(e.getMessage()));
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject iam(String query) throws Exception {
        String app = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("app=")) app = java.net.URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
        }
        JSONArray all = iamFile == null ? new JSONArray()
                : new JSONObject(java.nio.file.Files.readString(iamFile)).getJSONArray("messages");
        JSONArray messages = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (app.equals(all.getJSONObject(i).optString("app"))) messages.put(all.getJSONObject(i));
        }
        return new JSONObject().put("messages", messages);
    }

    private static JSONObject error(String code, String message) {
        return new JSONObject(Map.of("error", Map.of("code", code, "message", message)));
    }

    private synchronized JSONObject register(JSONObject body) throws Exception {
        String app = body.optString("app");
        String token = body.isNull("token") ? "" : body.optString("token");
        String key = app + "|" + token;
        JSONObject previous = subscriptions.get(key);
        String id = previous != null ? previous.getString("id") : UUID.randomUUID().toString();
        JSONObject answer = new JSONObject().put("id", id);
        String externalId = body.isNull("external_id") ? "" : body.optString("external_id");
        if (identitySecret != null && !externalId.isEmpty()
                && !hmac(externalId).equals(body.isNull("identity_token") ? "" : body.optString("identity_token"))) {
            return answer.put("identity_rejected", new JSONObject().put("note", "identity token does not match " + externalId));
        }
        int status = token.isEmpty() ? -10 : !body.optBoolean("opted_in", true) ? -2 : !body.optBoolean("permission", true) ? 0 : 1;
        JSONObject subscription = new JSONObject(body.toString()).put("id", id).put("status", status);
        subscription.remove("identity_token");
        JSONArray refused = new JSONArray();
        JSONArray notCollected = new JSONArray();
        JSONObject aliases = body.optJSONObject("aliases");
        JSONObject held = new JSONObject();
        for (java.util.Iterator<String> labels = aliases == null ? java.util.Collections.emptyIterator() : aliases.keys(); labels.hasNext(); ) {
            String label = labels.next();
            String value = aliases.getString(label);
            boolean taken = subscriptions.entrySet().stream().anyMatch(e -> !e.getKey().equals(key)
                    && e.getValue().optJSONObject("aliases") != null
                    && value.equals(e.getValue().optJSONObject("aliases").optString(label, null)));
            if (taken) refused.put(label); else held.put(label, value);
        }
        subscription.put("aliases", held);
        for (String channel : new String[] {"sms", "whatsapp", "emails"}) {
            JSONArray given = body.optJSONArray(channel);
            JSONArray collected = new JSONArray();
            for (int i = 0; given != null && i < given.length(); i++) {
                String value = given.getString(i);
                boolean valid = channel.equals("emails") ? value.contains("@") : value.matches("\\+[1-9][0-9]{6,14}");
                if (valid) collected.put(value); else notCollected.put(value);
            }
            subscription.put(channel, collected);
        }
        subscriptions.put(key, subscription);
        return answer.put("status", status).put("aliases_refused", refused).put("not_collected", notCollected);
    }

    /** id → verification, with its current code under "code" (never sent back). */
    private final Map<String, JSONObject> verifications = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.security.SecureRandom random = new java.security.SecureRandom();

    private synchronized JSONObject verify(String step, JSONObject body) throws Exception {
        JSONObject v;
        if (step.equals("start")) {
            String phone = body.optString("phone");
            if (!phone.matches("\\+[1-9][0-9]{6,14}")) return error("invalid_phone", "the number is not in +E.164 form");
            String channel = body.optString("channel", "sms");
            v = new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("masked_number", phone.substring(0, 2) + "*".repeat(phone.length() - 6) + phone.substring(phone.length() - 4))
                    .put("channel", channel.equals("whatsapp") ? "whatsapp" : "sms").put("status", "pending").put("attempts", 0)
                    .put("expires_at", System.currentTimeMillis() + 10 * 60 * 1000L);
            verifications.put(v.getString("id"), v);
            newCode(v);
        } else {
            v = verifications.get(body.optString("id"));
            if (v == null) return error("not_found", "no such verification");
            if (System.currentTimeMillis() > v.getLong("expires_at")) v.put("status", "expired");
            if (v.getString("status").equals("expired")) return error("expired", "the verification expired");
            if (!v.getString("status").equals("pending")) return error("not_pending", "the verification is " + v.getString("status"));
            if (step.equals("resend")) {
                if (body.has("channel") && !body.optString("channel").equals("auto")) v.put("channel", body.optString("channel"));
                newCode(v);
            } else if (v.getString("code").equals(body.optString("code"))) {
                v.put("status", "approved");
            } else {
                v.put("attempts", v.getInt("attempts") + 1);
                if (v.getInt("attempts") >= 5) {
                    v.put("status", "canceled");
                    return error("max_attempts", "five wrong codes end the verification");
                }
                return error("invalid_code", "wrong code, attempt " + v.getInt("attempts"));
            }
        }
        JSONObject shown = new JSONObject(v.toString());
        shown.remove("code");
        return new JSONObject().put("verification", shown);
    }

    /** The code that an SMS would carry: logged, where the example or a test reads it. */
    private void newCode(JSONObject v) throws Exception {
        String code = String.format("%06d", random.nextInt(1_000_000));
        v.put("code", code);
        log.add("verification " + v.getString("id") + " code " + code);
    }

    private String hmac(String externalId) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(identitySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(externalId.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private JSONObject ingest(JSONObject body) {
        JSONArray list = body.optJSONArray("events");
        if (list == null) return null;
        List<JSONObject> accepted = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject event = list.optJSONObject(i);
            if (event == null || event.optString("type").isEmpty() || event.optString("app").isEmpty()
                    || event.optString("token").isEmpty()) return null;
            accepted.add(event);
        }
        events.addAll(accepted);
        return new JSONObject(Map.of("accepted", accepted.size()));
    }
}
