// Stand-in for the maker's servers: the internet service with sign-in (polarbridge.example), the app
// catalog and the firmware catalog, one HTTPS server on 127.0.0.1:443 with a certificate made at start.
package se.fensara.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudServer {
    private static final long TWO_HOURS = 2L * 60 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static CloudServer running;

    private final HttpsServer server;
    private final Set<String> codes = new HashSet<>(), tokens = new HashSet<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();

    /** An error answer: its status and the message the app shows. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Starts the server once per JVM and makes this JVM trust its certificate. Each Robolectric
     * sandbox loads this class anew, and the JVM has one port 443, so a new sandbox's server
     * replaces the one an earlier sandbox started.
     */
    public static synchronized CloudServer start() {
        Object current = System.getProperties().get(CloudServer.class.getName());
        if (running != null && current == running.server) return running;
        if (current instanceof HttpServer) ((HttpServer) current).stop(0);
        try {
            running = new CloudServer();
        } catch (Exception error) {
            throw new IllegalStateException("Servern kunde inte starta: " + error.getMessage(), error);
        }
        System.getProperties().put(CloudServer.class.getName(), running.server);
        return running;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        System.getProperties().remove(CloudServer.class.getName());
        running = null;
    }

    /**
     * The live record of a claimed Link (null before its claim): deviceId, key, subscription
     * {active, paidUntil}, fastUntil, state, receivedAt, capabilitiesAt, connectionAt,
     * connection, commands and the open temperature request. Tests may change it.
     */
    public synchronized JSONObject device(String id) {
        return devices.get(id);
    }

    private CloudServer() throws Exception {
        File dir = Files.createTempDirectory("cloud-server").toFile();
        File keys = new File(dir, "server.p12");
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=polarbridge.example", "-validity", "2",
                "-ext", "SAN=dns:polarbridge.example,dns:firmware-catalog.example",
                "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", "stand-in", "-keypass", "stand-in")
                .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool misslyckades, se " + dir);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) { store.load(input, password); }
        for (File file : dir.listFiles()) file.delete();
        dir.delete();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", store.getCertificate("server"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(store, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trust);
        // The JDK's own TLS, not a provider a test runner may have put first.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::exchange);
        server.start();
    }

    private synchronized void exchange(HttpExchange http) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String host = String.valueOf(http.getRequestHeaders().getFirst("Host"));
            String method = http.getRequestMethod(), path = http.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = http.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] item = pair.split("=", 2);
                query.put(URLDecoder.decode(item[0], StandardCharsets.UTF_8),
                        item.length < 2 ? "" : URLDecoder.decode(item[1], StandardCharsets.UTF_8));
            }
            String text = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            if (host.startsWith("firmware-catalog.example")) {
                // No firmware can carry the maker's signature here, so none is published.
                if (!method.equals("GET") || !path.equals("/arctic/firmware")) throw new Refusal(404, "Okänd adress.");
                answer = new JSONObject().put("release", JSONObject.NULL);
            } else if (method.equals("GET") && path.equals("/auth/login")) {
                String code = random(16);
                codes.add(code);
                http.getResponseHeaders().set("Location", "fensara://auth?code=" + code + "&state="
                        + URLEncoder.encode(String.valueOf(query.get("state")), StandardCharsets.UTF_8));
                http.sendResponseHeaders(302, -1);
                http.close();
                return;
            } else {
                answer = route(method, path, query, body,
                        String.valueOf(http.getRequestHeaders().getFirst("Authorization")));
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = message(refusal.getMessage());
        } catch (Exception error) {
            status = 400;
            answer = message("Ogiltig begäran.");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", "application/json");
        http.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = http.getResponseBody()) { output.write(bytes); }
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject body,
                             String authorization) throws Exception {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (get && path.equals("/downloads/app-latest.json")) {
            return new JSONObject().put("schema", 1).put("applicationId", "se.fensara.next")
                    .put("versionCode", 45).put("versionName", "1.9.30")
                    .put("downloadUrl", "https://polarbridge.example/downloads/Polar-Bridge-1.9.30.apk")
                    .put("sha256", "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855");
        }
        if (post && path.equals("/auth/token")) {
            if (!codes.remove(body.optString("code"))) throw new Refusal(400, "Inloggningskoden är ogiltig. Logga in igen.");
            String token = random(32);
            tokens.add(token);
            return new JSONObject().put("token", token);
        }
        if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            throw new Refusal(401, "Inloggningen har gått ut. Logga in igen.");
        }
        long now = System.currentTimeMillis();
        if (get && path.equals("/arctic/devices")) {
            JSONArray list = new JSONArray();
            for (JSONObject record : devices.values()) {
                list.put(new JSONObject().put("deviceId", record.getString("deviceId"))
                        .put("paired", record.has("state"))
                        .put("subscription", record.getJSONObject("subscription")));
            }
            return new JSONObject().put("devices", list);
        }
        if (post && path.equals("/arctic/devices/claim")) {
            String id = body.getString("deviceId"), key = body.getString("claim");
            if (!id.matches("AL-[0-9A-F]{12}") || !key.matches("[0-9a-f]{64}")) {
                throw new Refusal(400, "Ogiltigt svar på SMS INTERNET.");
            }
            // The SMS answer proves the phone reached the Link, so a new one replaces the key.
            JSONObject record = devices.computeIfAbsent(id, unused -> new JSONObject());
            if (!record.has("deviceId")) {
                record.put("deviceId", id).put("fastUntil", 0).put("commands", new JSONArray())
                        .put("subscription", new JSONObject().put("active", false).put("paidUntil", 0));
            }
            record.put("key", key);
            return new JSONObject().put("deviceId", id).put("claimed", true);
        }
        if (post && path.equals("/arctic/store/verify")) {
            throw new Refusal(402, "Inget betalt köp hittades.");
        }
        String[] parts = path.split("/", 5);
        if (parts.length < 5 || !parts[1].equals("arctic") || !parts[2].equals("devices")) {
            throw new Refusal(404, "Okänd adress.");
        }
        JSONObject record = devices.get(parts[3]);
        if (record == null) {
            throw new Refusal(404, "Arctic Link finns inte på kontot. Klistra in svaret på SMS INTERNET först.");
        }
        String action = method + " " + parts[4];
        if (action.equals("POST pair/challenge")) {
            String nonce = random(16);
            record.put("nonce", nonce);
            return new JSONObject().put("nonce", nonce);
        }
        if (action.equals("POST pair")) {
            String nonce = record.optString("nonce");
            record.remove("nonce");
            if (nonce.isEmpty() || !nonce.equals(body.optString("nonce"))
                    || !hmac(record.getString("key"), nonce).equals(body.optString("proof"))) {
                throw new Refusal(403, "Arctic Link kunde inte bekräfta parkopplingen.");
            }
            record.put("state", body.getJSONObject("state")).put("capabilitiesAt", now)
                    .put("receivedAt", now).put("connectionAt", now).put("connection", "online");
            return new JSONObject().put("deviceId", record.getString("deviceId")).put("paired", true);
        }
        if (!record.has("state")) throw new Refusal(409, "Parkoppla Arctic Link via Bluetooth först.");
        JSONObject subscription = record.getJSONObject("subscription");
        boolean paid = subscription.optBoolean("active") && subscription.optLong("paidUntil") > now;
        switch (action) {
            case "GET state": return state(record, query.getOrDefault("commandId", ""), now);
            case "POST commands": {
                String id = body.getString("commandId");
                JSONArray commands = record.getJSONArray("commands");
                for (int i = 0; i < commands.length(); i++) {
                    if (id.equals(commands.getJSONObject(i).getString("commandId"))) return commands.getJSONObject(i);
                }
                JSONObject command = new JSONObject().put("commandId", id)
                        .put("command", body.getString("command")).put("status", "queued")
                        .put("queuedAt", now).put("expiresAt", now + TWO_HOURS);
                commands.put(command);
                return command;
            }
            case "POST temperature": {
                JSONObject request = new JSONObject().put("requestId", body.getString("requestId"))
                        .put("expiresAt", now + TWO_HOURS);
                record.put("temperature", request);
                return request;
            }
            case "POST fast-respond": {
                if (!paid) throw new Refusal(402, "Snabbt svar kräver ett aktivt internetabonnemang.");
                record.put("fastUntil", body.getBoolean("active")
                        ? Math.min(now + 60 * 60 * 1000, subscription.getLong("paidUntil")) : 0);
                return new JSONObject().put("requestId", body.getString("requestId"))
                        .put("fastUntil", record.getLong("fastUntil"));
            }
            case "POST license": {
                // An unpaid Link gets a licence that says so: paid until 0.
                String id = record.getString("deviceId"), nonce = body.getString("nonce");
                long paidUntil = paid ? subscription.getLong("paidUntil") : 0;
                return new JSONObject().put("license", new JSONObject().put("deviceId", id)
                        .put("nonce", nonce).put("paidUntil", paidUntil)
                        .put("signature", hmac(record.getString("key"), id + "|" + nonce + "|" + paidUntil)));
            }
            case "POST purchase-intent":
                throw new Refusal(402, "Abonnemang säljs inte i den här testversionen.");
            default: throw new Refusal(404, "Okänd adress.");
        }
    }

    /** The Link's side acts here: it takes queued commands and answers an open temperature request. */
    private JSONObject state(JSONObject record, String commandId, long now) throws Exception {
        boolean reported = false;
        JSONObject latest = null, named = null;
        JSONArray commands = record.getJSONArray("commands");
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            if (command.getString("status").equals("queued")) {
                if (now >= command.getLong("expiresAt")) {
                    command.put("status", "expired");
                } else {
                    command.put("status", "accepted").put("acknowledgedAt", now)
                            .put("queueToAckMs", now - command.getLong("queuedAt"));
                    reported = true;
                }
            }
            if (command.getString("commandId").equals(commandId)) named = command;
            latest = command;
        }
        JSONObject state = record.getJSONObject("state");
        JSONObject temperature = record.optJSONObject("temperature");
        if (temperature != null && now >= temperature.getLong("expiresAt")) {
            record.remove("temperature");
            temperature = null;
        }
        if (temperature != null && !temperature.has("valid")) {
            temperature.put("valid", state.optBoolean("temperatureValid"));
            if (state.has("temperature")) temperature.put("value", state.get("temperature"));
            reported = true;
        }
        if (reported) record.put("receivedAt", now).put("connectionAt", now).put("connection", "online");
        JSONObject subscription = record.getJSONObject("subscription");
        JSONObject answer = new JSONObject().put("deviceId", record.getString("deviceId"))
                .put("subscription", subscription)
                .put("policy", new JSONObject().put("fastUntil", record.getLong("fastUntil"))
                        .put("paidUntil", subscription.optBoolean("active") ? subscription.optLong("paidUntil") : 0))
                .put("state", state).put("connection", record.getString("connection"))
                .put("connectionAt", record.getLong("connectionAt"))
                .put("receivedAt", record.getLong("receivedAt"))
                .put("capabilitiesAt", record.getLong("capabilitiesAt"));
        if (latest != null) answer.put("latest", latest);
        if (named != null) answer.put("command", named);
        if (temperature != null && temperature.has("valid")) answer.put("temperature", temperature);
        return answer;
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static String hmac(String keyHex, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(keyHex), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
