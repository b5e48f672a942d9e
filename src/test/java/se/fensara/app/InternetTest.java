/*
 * Runs the app's internet account path under Robolectric. The first three tests build a PhoneHost
 * through pair(), which signs in, claims the Link from its internet reply and pairs it over
 * Bluetooth and then the cloud. After that they act only through bridge calls and the state pushes
 * the host collects. Server-side changes are made directly in the server's device record under its
 * lock; a test then either asks the app or waits in pushed() for the app's own reads to show them.
 * The last test uses CloudClient alone against the server, with no activity.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.fensara.stub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class InternetTest {
    private static final String LINK = PhoneHost.LINK_NAME;
    /**
     * Set by pair(); it stays null in the test that uses CloudClient alone, which is why close()
     * checks it.
     */
    private PhoneHost phone;

    @After
    public void close() {
        if (phone != null) phone.close();
    }

    /**
     * May throw, so a check can read keys the state does not have yet; pushed() treats a throw as
     * no match.
     */
    private interface Check { boolean test(JSONObject state) throws Exception; }

    private static JSONObject json(Object... pairs) throws Exception {
        JSONObject value = new JSONObject();
        // Reads alternating key and value arguments, so the count must be even and each key a
        // String; json("a", 1, "b", true) gives {"a":1,"b":true}.
        for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        return value;
    }

    private JSONObject connection(String action, Object... pairs) throws Exception {
        // The action is put after the pairs, so it overrides any "action" among them; ok() fails
        // the test when the app answers with an error.
        return phone.ok("connection", json(pairs).put("action", action));
    }

    /**
     * Waits, without prodding the app, until the state it last pushed passes the check.
     */
    private JSONObject pushed(Check check) throws Exception {
        // Wall-clock budget of 30 seconds. Each round first checks the pushes already collected
        // and then lets the phone run 100 ms, so a state pushed before the call can pass at once.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end;
             phone.run(100)) {
            JSONObject last = null;
            // Only the newest state push is tested, so a state that once matched but was later
            // replaced does not count.
            for (JSONObject push : phone.pushes) if (push.getString("push").equals("state")) last = push.getJSONObject("value");
            try {
                if (last != null && check.test(last)) return last;
            } catch (Exception notYet) {
            }
        }
        throw new AssertionError("Väntade förgäves");
    }

    /** Signs in through the browser the way the page does and waits for the token. */
    private void login() throws Exception {
        // The bridge call only starts the sign-in; the browser step and the token arrive during
        // later phone steps, hence the wait for loggedIn in a pushed state.
        phone.ok("login", null);
        pushed(state -> state.getJSONObject("connections").getBoolean("loggedIn"));
    }

    /** J8's way to an account with the Link claimed and paired over Bluetooth. */
    private JSONObject pair() throws Exception {
        phone = new PhoneHost();
        phone.ok("ready", null);
        login();
        // The claim takes the text of the Link's reply to the internet SMS and must answer with
        // the Link's id.
        assertEquals(LINK, phone.ok("claim", json("text", phone.link.state.internetReply())).getString("deviceId"));
        connection("bleConnect", "code", phone.link.pairReply());
        return connection("cloudPair").getJSONObject("connections");
    }

    private void internetMode() throws Exception {
        String id = phone.ok("state", null).getString("id");
        phone.ok("saveUi", json("deviceId", id, "controls", json("communication-mode", "internet")));
    }

    private JSONObject send(String action) throws Exception {
        String id = phone.ok("state", null).getString("id");
        return phone.ok("send", json("action", action, "args", new JSONObject(), "deviceId", id, "transport", "internet"));
    }

    private void server(String key, Object value) throws Exception {
        synchronized (phone.server) { phone.server.device(LINK).put(key, value); }
    }

    private long paid() throws Exception {
        // One day, 86 400 000 ms, ahead; returned so a test can compare it with the date that
        // reaches the Link.
        long until = System.currentTimeMillis() + 86_400_000L;
        server("subscription", json("active", true, "paidUntil", until));
        return until;
    }

    private void serverTemperature(double value) throws Exception {
        synchronized (phone.server) { phone.server.device(LINK).getJSONObject("state").put("temperature", value); }
    }

    /** automaticReads/manualReads lastAttemptResult of the tracked command. */
    private static String followup(JSONObject state) throws Exception {
        JSONObject view = state.getJSONObject("connections").getJSONObject("commandFollowup");
        // With 2 automatic reads, 1 manual read and an answer received, this gives "2/1 besked
        // mottaget", the form the follow-up test waits for.
        return view.getInt("automaticReads") + "/" + view.getInt("manualReads") + " " + view.getString("lastAttemptResult");
    }

    private interface Action { void run() throws Exception; }

    private static Exception error(Action action) {
        try {
            action.run();
        } catch (Exception error) {
            return error;
        }
        throw new AssertionError("Inget fel");
    }

    @Test
    public void accountLoginClaimPairSelectRefresh() throws Exception {
        JSONObject paired = pair();
        assertEquals(LINK, paired.getString("deviceId"));
        assertTrue(paired.getBoolean("internet"));
        JSONObject listed = connection("cloudList").getJSONArray("devices").getJSONObject(0);
        assertEquals(LINK, listed.getString("deviceId"));
        assertTrue(listed.getBoolean("paired"));
        // call() is used rather than ok() because the error answer is what is under test: "AL-1"
        // is not a paired device.
        assertEquals("Välj en parkopplad Arctic Link.",
                phone.call("connection", json("action", "cloudSelect", "deviceId", "AL-1")).getString("error"));
        assertEquals(LINK, connection("cloudSelect", "deviceId", LINK).getJSONObject("connections").getString("deviceId"));
        paid();
        assertTrue(connection("cloudRefresh").getJSONObject("connections").getBoolean("subscribed"));
        // The server's answer ends within a week, so the licence reminder is posted.
        assertEquals(1, shadowOf(phone.activity.getSystemService(NotificationManager.class)).size());
        phone.ok("logout", null);
        assertFalse(phone.ok("state", null).getJSONObject("connections").getBoolean("loggedIn"));
        assertEquals("Inloggningen har gått ut. Logga in igen.",
                phone.call("connection", json("action", "cloudList")).getString("error"));
    }

    @Test
    public void internetCommandFollowUpTemperatureFastRespondAndRefusedToken() throws Exception {
        pair();
        internetMode();
        server("subscription", json("active", false, "paidUntil", 0));
        assertEquals("Snabbt svar kräver ett aktivt internetabonnemang.", phone.call("connection",
                json("action", "fastRespond", "active", true, "requestId", "r1")).getString("error"));
        long paidUntil = paid();
        assertTrue(connection("fastRespond", "active", true, "requestId", "r2").getJSONObject("connections").getLong("fastUntil") > 0);
        assertEquals(paidUntil, phone.link.state.call("state", new JSONObject()).getLong("paidUntil"));

        // Held at the stand-in, the command is still waiting when the app first reads it by itself.
        JSONObject sent = send("start");
        JSONObject command = sent.getJSONArray("history").getJSONObject(0);
        assertEquals("queued", command.getString("status"));
        synchronized (phone.server) {
            JSONArray queue = phone.server.device(LINK).getJSONArray("commands");
            // The newest entry of the server queue is this command; while it is held, the app's
            // reads get no answer for it.
            queue.getJSONObject(queue.length() - 1).put("status", "held");
        }
        pushed(state -> followup(state).equals("1/0 inget besked ännu"));
        // A read asked for from the page, keyed by device id and command id; it counts as manual,
        // and the answer already shows it.
        JSONObject forced = connection("commandStatus", "deviceId", sent.getString("id"), "commandId", command.getString("id"));
        assertEquals(1, forced.getJSONObject("connections").getJSONObject("commandFollowup").getInt("manualReads"));
        pushed(state -> followup(state).equals("1/1 inget besked ännu"));
        synchronized (phone.server) {
            JSONArray queue = phone.server.device(LINK).getJSONArray("commands");
            // Queued again, the command is answered on the app's next automatic read, which makes
            // the count 2/1 and finishes the follow-up.
            queue.getJSONObject(queue.length() - 1).put("status", "queued");
        }
        JSONObject accepted = pushed(state -> state.getJSONArray("history").getJSONObject(0).getString("status").equals("accepted"));
        assertEquals("2/1 besked mottaget", followup(accepted));
        assertEquals("finished", accepted.getJSONObject("connections").getJSONObject("commandFollowup").getString("phase"));

        serverTemperature(-7.5);
        send("query_temperature");
        pushed(state -> state.getJSONObject("temperature").getDouble("value") == -7.5);

        // A refused token ends the sign-in, so no further read starts, and the page asks for a new one.
        send("query_temperature");
        phone.activity.getSharedPreferences("arctic_cloud", 0).edit().putString("token", "utgången").commit();
        pushed(state -> state.getJSONObject("connections").getString("message").equals("Inloggningen har gått ut. Logga in igen."));
        assertFalse(phone.ok("state", null).getJSONObject("connections").getBoolean("loggedIn"));
    }

    @Test
    public void temperatureIsRefreshedWhenTheAppComesToTheFront() throws Exception {
        pair();
        internetMode();
        serverTemperature(-3.5);
        // Leaving and re-entering the foreground is what must fetch the new value; no command is
        // sent.
        phone.controller.pause().resume();
        phone.ok("state", null);
        pushed(state -> state.getJSONObject("temperature").getDouble("value") == -3.5);
    }

    @Test
    public void cloudClientChecksTheLoginAnswerAndMapsErrors() throws Exception {
        CloudServer.start();
        Context app = RuntimeEnvironment.getApplication();
        CloudClient cloud = new CloudClient(app);
        // The state value the client placed in its login address; only an answer carrying it can
        // complete the login.
        String state = Uri.parse(cloud.loginAddress()).getQueryParameter("state");
        assertEquals("Inloggningen har gått ut. Logga in igen.",
                error(() -> cloud.completeLogin("fensara://auth?code=abc&state=annan")).getMessage());
        // The server's refusal keeps its status and message; the login state is then used up.
        CloudClient.ApiError refused = (CloudClient.ApiError) error(() -> cloud.completeLogin("fensara://auth?code=fel&state=" + state));
        assertEquals(400, refused.status);
        assertEquals("Inloggningskoden är ogiltig. Logga in igen.", refused.getMessage());
        assertEquals("Inloggningen har gått ut. Logga in igen.",
                error(() -> cloud.completeLogin("fensara://auth?code=fel&state=" + state)).getMessage());
        assertFalse(cloud.loggedIn());
        assertEquals("Logga in på internetkontot först.", error(() -> cloud.readState(LINK, "")).getMessage());
        assertEquals("Klistra in hela svaret på SMS INTERNET.",
                error(() -> cloud.claim("arcticlink://internet?d=" + LINK + "&k=abc")).getMessage());

        // A token the server refuses makes the request fail with status 401, and the client
        // forgets the login.
        app.getSharedPreferences("arctic_cloud", 0).edit().putString("token", "utgången").commit();
        refused = (CloudClient.ApiError) error(() -> cloud.request("/arctic/devices", null));
        assertEquals(401, refused.status);
        assertEquals("Inloggningen har gått ut. Logga in igen.", refused.getMessage());
        assertFalse(cloud.loggedIn());
        // Here the server is reachable but its answer is rejected as invalid, a different message
        // from the unreachable case below.
        assertEquals("Internettjänsten gav ett ogiltigt svar.",
                error(() -> cloud.request("/auth/login?state=x", null)).getMessage());
        // With the server stopped, the connection failure gets its own message; the server is
        // started again so that later code finds it running.
        CloudServer.stop();
        assertEquals("Internettjänsten kunde inte nås. Kontrollera internet och försök igen.",
                error(() -> cloud.request("/arctic/devices", null)).getMessage());
        CloudServer.start();
    }
}
