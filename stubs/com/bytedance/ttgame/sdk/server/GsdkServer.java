// Stand-in for the SDK's servers (voice tokens, uploads, voice info, download and recognition),
// which can't be had here: one HTTP server on 127.0.0.1 that keeps what it is sent in memory. It
// recognises no speech: its text is computed from the stored audio and the language.
package com.bytedance.ttgame.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GsdkServer {
    /** The code of an answer about a voice or key that the server doesn't have. */
    public static final int NOT_FOUND = -1103;
    private static final int UNAUTHORIZED = -1001;

    private final HttpServer http;
    private final String authorization = UUID.randomUUID().toString();
    private final String userKey = UUID.randomUUID().toString();
    /** uploaded objects by key */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** object keys by voice id */
    private final Map<String, String> voices = new ConcurrentHashMap<>();
    /** the path of every request, in the order they came */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Set, the server refuses every upload. */
    public volatile boolean refuseUploads;

    private GsdkServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static GsdkServer start() throws IOException {
        GsdkServer server = new GsdkServer();
        server.http.start();
        return server;
    }

    /** The server's address, ending with a slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/gsdk/media/voice_msg_token":
                answer(exchange, 200, 0, "success", "params", new JSONObject()
                        .put("user_key", userKey)
                        .put("authorization", authorization)
                        .put("upload_domain", url().substring(0, url().length() - 1)));
                return;
            case "/upload":
                byte[] data = exchange.getRequestBody().readAllBytes();
                if (refuseUploads || !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, UNAUTHORIZED, "upload refused", null, null);
                    return;
                }
                String key = "obj_" + UUID.randomUUID();
                objects.put(key, data);
                answer(exchange, 200, 0, "success", "key", key);
                return;
            case "/gsdk/media/voice_msg_info":
                Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String uploaded = form.get("voice_id");
                if (uploaded == null || !objects.containsKey(uploaded)) {
                    answer(exchange, 200, NOT_FOUND, "no such upload: " + uploaded, null, null);
                    return;
                }
                String voiceId = "voice_" + UUID.randomUUID();
                voices.put(voiceId, uploaded);
                answer(exchange, 200, 0, "success", "data", new JSONObject().put("voice_id", voiceId));
                return;
            case "/gsdk/media/voice_msg_url":
            case "/gsdk/media/voice_recognize":
                String id = query.get("voice_id");
                String stored = id == null ? null : voices.get(id);
                if (stored == null) {
                    answer(exchange, 200, NOT_FOUND, "no such voice: " + id, null, null);
                } else if (path.endsWith("voice_msg_url")) {
                    String fileUrl = url() + "voice/" + id;
                    answer(exchange, 200, 0, "success", "data", new JSONObject().put("url", fileUrl).put("backup_url", fileUrl));
                } else {
                    answer(exchange, 200, 0, "success", "data", describe(objects.get(stored), query.get("target_language")));
                }
                return;
            default:
                String file = path.startsWith("/voice/") ? voices.get(path.substring("/voice/".length())) : null;
                if (file == null) {
                    answer(exchange, 404, NOT_FOUND, "not found: " + path, null, null);
                    return;
                }
                send(exchange, 200, "audio/wav", objects.get(file));
        }
    }

    /** What the audio holds, in the target language's tag: its size and, as a 16 kHz mono WAV, its length. */
    private static String describe(byte[] audio, String language) {
        double seconds = Math.max(0, audio.length - 44) / 32000.0;
        return String.format(Locale.ROOT, "[%s] %.1f s of audio, %d bytes", language, seconds, audio.length);
    }

    private static void answer(HttpExchange exchange, int status, int code, String message, String name, Object value)
            throws IOException, JSONException {
        JSONObject json = new JSONObject().put("code", code).put("message", message);
        if (name != null) {
            json.put(name, value);
        }
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> decode(String pairs) {
        Map<String, String> values = new HashMap<>();
        if (pairs == null || pairs.isEmpty()) {
            return values;
        }
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
