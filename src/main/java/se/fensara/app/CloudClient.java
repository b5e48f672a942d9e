/*
 * Talks to the internet service over HttpURLConnection. Every request goes through call: plain
 * requests, status Reads and the pairing steps alike. call adds the saved bearer token, sends any
 * JSON body, and returns the answer as a JSONObject or throws. The token and the one-time login
 * state live in private preferences that all instances share. loginAddress must run before
 * completeLogin, so the stored state is there to check the callback against. A 401 answer removes
 * the token, so loggedIn turns false until the next sign-in. authorize chains a server challenge,
 * a Bluetooth RPC on the Link and a final post of the proof.
 */
package se.fensara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/** The internet service: sign-in, JSON requests with the saved token, and Bluetooth pairing. */
final class CloudClient {
    /**
     * Every path given to call is appended to this root, so paths start with a slash.
     */
    static final String BASE = "https://polarbridge.example";

    /** An HTTP error answer, with the server's message. */
    static final class ApiError extends Exception {
        /**
         * The HTTP status; call only builds an ApiError for answers of 400 or above.
         */
        public final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One state read; cancel() closes its connection from another thread. */
    final class Read implements AsyncStatusReads.Request {
        private final String path, commandId;
        /**
         * Set by call right after the connection is opened. It is volatile so cancel on another
         * thread sees it; until then it is null and cancel does nothing.
         */
        private volatile HttpURLConnection connection;
        /**
         * Monotonic times from elapsedRealtime. finished is set in a finally block, so both can be
         * read after any outcome, including a thrown error.
         */
        volatile long started, finished;

        Read(String path, String commandId) {
            this.path = path;
            this.commandId = commandId;
        }

        @Override
        public JSONObject execute() throws Exception {
            // An empty commandId marks a read not tied to a command, and then no timing is
            // recorded.
            if (!commandId.isEmpty()) CommandTimings.statusRead(commandId);
            started = SystemClock.elapsedRealtime();
            try {
                // Passing this lets call store the connection before any network wait, and that
                // stored connection is what cancel closes.
                return call("GET", path, null, this);
            } finally {
                finished = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void cancel() {
            // Read once into a local, so the null check and the disconnect use the same object.
            HttpURLConnection open = connection;
            if (open != null) open.disconnect();
        }
    }

    private final SharedPreferences prefs;

    CloudClient(Context context) {
        // The application context is used, so the preferences do not hold on to the caller's
        // Activity.
        prefs = context.getApplicationContext()
                .getSharedPreferences("arctic_cloud", Context.MODE_PRIVATE);
    }

    boolean loggedIn() {
        // Only the presence of the key counts; a token the server refuses is removed by call on a
        // 401.
        return prefs.contains("token");
    }

    String message() {
        return loggedIn() ? "Inloggad på internetkontot."
                : "Logga in för att styra via internet.";
    }

    String loginAddress() {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String state = FirmwarePackage.hex(random);
        // commit writes synchronously, so the state is stored before the address is returned and
        // opened.
        prefs.edit().putString("loginState", state).commit();
        // The redirect URI is percent-encoded because it sits inside the query string.
        return BASE + "/auth/login?state=" + state
                + "&redirect_uri=fensara%3A%2F%2Fauth";
    }

    void completeLogin(String callbackUrl) throws Exception {
        // TransportRules.callback gets the callback URL and the saved state, or an empty string
        // when none is stored. The code parameter from its result is exchanged below.
        String code = TransportRules.callback(callbackUrl,
                prefs.getString("loginState", "")).get("code");
        // The state is used once, whatever the exchange gives.
        prefs.edit().remove("loginState").commit();
        // If the exchange throws, the token line is never reached and any earlier token stays as
        // it was.
        String token = request("/auth/token", new JSONObject().put("code", code))
                .getString("token");
        prefs.edit().putString("token", token).commit();
    }

    void logout() {
        // Both keys go in one commit, so a later completeLogin finds no saved state.
        prefs.edit().remove("token").remove("loginState").commit();
    }

    JSONObject claim(String smsText) throws Exception {
        return request("/arctic/devices/claim", TransportRules.claim(smsText));
    }

    /** Before a command is posted: without a token the post could only be refused. */
    void prepare() throws Exception {
        // Only the local token is checked; whether the server accepts it shows on the next call.
        if (!loggedIn()) throw new Exception("Logga in på internetkontot först.");
    }

    JSONObject request(String path, JSONObject body) throws Exception {
        // A null body means GET. Any body, even an empty object as in authorize's challenge step,
        // makes it a POST.
        return call(body == null ? "GET" : "POST", path, body, null);
    }

    Read readState(String device, String commandId) throws Exception {
        prepare();
        String path = "/arctic/devices/" + device + "/state";
        // With an empty commandId the plain state path is used. Otherwise the id is URL-encoded so
        // characters such as & or spaces cannot break the query.
        if (!commandId.isEmpty()) {
            path += "?commandId=" + URLEncoder.encode(commandId, "UTF-8");
        }
        // The Read is returned unsent; the request only goes out when its execute runs.
        return new Read(path, commandId);
    }

    /** Proves to the service, through the Link's own key, that this phone is next to the Link. */
    JSONObject authorize(ArcticBluetooth ble, JSONObject acceptedState) throws Exception {
        // The server hands out a nonce and the Link answers it over Bluetooth. The Link must
        // report the same device id that the path uses, or no proof is posted.
        String id = ble.identity();
        String pair = "/arctic/devices/" + id + "/pair";
        String nonce = request(pair + "/challenge", new JSONObject()).getString("nonce");
        JSONObject answer = ble.rpc(new JSONObject().put("method", "cloud.pair")
                .put("nonce", nonce));
        if (!id.equals(answer.optString("deviceId"))) {
            throw new Exception("Linken svarade för en annan enhet.");
        }
        request(pair, new JSONObject().put("nonce", nonce)
                .put("proof", answer.getString("proof")).put("state", acceptedState));
        // This result is built locally; the pairing post's own answer is not used.
        return new JSONObject().put("deviceId", id).put("authorization", "bluetooth");
    }

    private JSONObject call(String method, String path, JSONObject body, Read read)
            throws Exception {
        // Called before the connection opens, so it also runs for calls that later fail.
        CloudCalls.started(method, path);
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(BASE + path).openConnection();
            if (read != null) read.connection = http;
            // A 3xx answer is not followed; it counts as a success and its body is parsed as JSON.
            http.setInstanceFollowRedirects(false);
            // 15 s to connect and 20 s for each wait on data.
            http.setConnectTimeout(15000);
            http.setReadTimeout(20000);
            http.setRequestMethod(method);
            http.setRequestProperty("Accept", "application/json");
            String token = prefs.getString("token", null);
            // Without a token the request goes out with no Authorization header. The sign-in
            // exchange and every call after a 401 are sent this way.
            if (token != null) http.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = http.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = http.getResponseCode();
            if (status >= 400) {
                String message;
                try {
                    // getErrorStream can be null, which text turns into an empty string. The parse
                    // then fails and the generic text with the status is used, for example for a
                    // 503.
                    message = new JSONObject(text(http.getErrorStream())).getString("message");
                } catch (Exception unreadable) {
                    message = "Internettjänsten svarade med fel " + status + ".";
                }
                // A refused token is no sign-in; the user has to log in again.
                if (status == 401) prefs.edit().remove("token").commit();
                throw new ApiError(status, message);
            }
            return new JSONObject(text(http.getInputStream()));
        } catch (IOException error) {
            throw new Exception("Internettjänsten kunde inte nås. Kontrollera internet och försök igen.");
        } catch (JSONException error) {
            throw new Exception("Internettjänsten gav ett ogiltigt svar.");
        } finally {
            // Runs on every path, a thrown ApiError included, so no connection stays open after
            // the call.
            if (http != null) http.disconnect();
        }
    }

    private static String text(InputStream input) throws IOException {
        // A null stream reads as an empty string.
        if (input == null) return "";
        // The try-with-resources also closes the stream the caller handed in.
        try (InputStream in = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB chunks until end of stream, then decodes the whole body as UTF-8 at
            // once, so a multibyte character split across chunks stays intact.
            for (int n; (n = in.read(buffer)) != -1; ) output.write(buffer, 0, n);
            return output.toString(StandardCharsets.UTF_8);
        }
    }
}
