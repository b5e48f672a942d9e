/*
 * Every wait in the tests goes through step(). It moves Robolectric's clock by the real time
 * elapsed, runs at most one main-looper task and sorts the scripts the WebView received into
 * pushes and answers. It also lets the Link advertise, fires the reports for the newest outgoing
 * SMS and handles one started activity. call() posts through the bridge's post method and steps
 * until an answer with its own id shows up; ok() and run() are built on call() and step(). Tests
 * that feed the receivers directly also use the static PDU builders, and close() ends the
 * activity's life cycle after each use.
 */
package se.fensara.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemClock;

import se.fensara.stub.ArcticLink;
import se.fensara.stub.CloudServer;

/**
 * Starts MainActivity under Robolectric with the server and one Arctic Link stand-in, and plays
 * the phone's parts that Robolectric does not: the Link's advertisements to active scans, the
 * carrier (sent and delivery reports, incoming SMS), the browser for the sign-in and the file
 * picker for exports. Calls go through the page's bridge, answers come back as the page sees them.
 * Activities that the phone does not play are only shown, as lines to the printer.
 */
final class PhoneHost {
    /**
     * InternetTest also uses this as the device id the server knows the Link by.
     */
    static final String LINK_NAME = "AL-24A1C0FFEE01";
    /**
     * Sender of every incoming SMS built by receiveSms, and the address in status reports.
     */
    static final String LINK_PHONE = "+46701234567";
    /**
     * This is a field initializer, so the server is started before the constructor body builds the
     * activity.
     */
    final CloudServer server = CloudServer.start();
    final ArcticLink link = new ArcticLink(LINK_NAME, "24:A1:C0:FF:EE:01");
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Every message with a "push" key, in arrival order; the list is never cleared, so readers
     * look for the last entry they care about.
     */
    final List<JSONObject> pushes = new ArrayList<>();
    final File exports = new File("target/exports");
    private final Object bridge;
    private final RecordingWebView web;
    private final ShadowSmsManager carrier;
    /**
     * Messages without "push", held until the call with the same id takes and removes them.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    private Consumer<String> printer = line -> {};
    /**
     * Compared by identity so each sent message gets its reports once; if two go out between
     * steps, only the later one is seen.
     */
    private ShadowSmsManager.TextSmsParams lastSms;
    private int next;
    /**
     * nanoTime at the last step, the base for the next clock advance.
     */
    private long clock = System.nanoTime();

    PhoneHost() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions, telephony, SIM and Bluetooth are all set up before the activity is built,
        // so its creation already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // One active SIM with id 1 in slot 0, which is also the default SMS subscription; the
        // carrier shadow below is for that same id.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setDisplayName("Operatör").buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        carrier = shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Expects the WebView to be the first child of the content view.
        WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The cast holds only when RecordingWebView is the WebView shadow in force.
        web = Shadow.extract(view);
        bridge = web.getJavascriptInterface("FensaraNative");
    }

    void print(Consumer<String> printer) { this.printer = printer; }

    /** Posts {id, method, payload} as the page does and waits for its answer. */
    JSONObject call(String method, JSONObject payload) throws Exception {
        String id = "c" + (++next);
        Method post = bridge.getClass().getMethod("post", String.class);
        // setAccessible lets the reflective call go through even when the bridge's class is not
        // public.
        post.setAccessible(true);
        post.invoke(bridge, new JSONObject().put("id", id).put("method", method)
                .put("payload", payload == null ? new JSONObject() : payload).toString());
        // Up to 60 seconds of real time, one step per round.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            for (JSONObject answer : answers) {
                if (id.equals(answer.optString("id"))) {
                    // The method returns right after the removal, so the loop never continues over
                    // the changed list.
                    answers.remove(answer);
                    return answer;
                }
            }
            step();
        }
        throw new AssertionError("No answer to " + method);
    }

    /** The result of a call that must succeed. */
    JSONObject ok(String method, JSONObject payload) throws Exception {
        JSONObject answer = call(method, payload);
        if (!answer.getBoolean("ok")) throw new AssertionError(method + ": " + answer.get("error"));
        return answer.optJSONObject("result");
    }

    /** Keeps the phone running for a while: main looper, radio, carrier, browser, picker. */
    void run(long milliseconds) throws Exception {
        long deadline = System.currentTimeMillis() + milliseconds;
        while (System.currentTimeMillis() < deadline) step();
    }

    private void step() throws Exception {
        // Robolectric's clock stands still unless moved: it keeps pace with real time here.
        long now = System.nanoTime();
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - clock));
        clock = now;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // One task per step, so scripts, SMS reports and started activities are handled between
        // tasks.
        boolean busy = !main.isIdle();
        if (busy) main.runOneTask();
        for (String script; (script = web.scripts.poll()) != null; ) {
            // Takes the text between the first '(' and the final character, so f({"id":"c1"})
            // yields {"id":"c1"}.
            JSONObject message = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
            if (message.has("push")) pushes.add(message); else answers.add(message);
            printer.accept("< " + message);
        }
        link.advertise();
        ShadowSmsManager.TextSmsParams sms = carrier.getLastSentTextMessageParams();
        if (sms != null && sms != lastSms) {
            lastSms = sms;
            // Reports success for sending, then fires a delivery report built with status 0.
            sms.getSentIntent().send(activity, Activity.RESULT_OK, null);
            sms.getDeliveryIntent().send(activity, Activity.RESULT_OK,
                    new Intent().putExtra("pdu", statusReport(0)).putExtra("format", "3gpp"));
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) open(started);
        // Sleeps only when idle, so real time passes without a busy spin.
        if (!busy) Thread.sleep(2);
    }

    /**
     * The browser follows the sign-in address; the file picker saves under target/exports; other
     * activities are printed.
     */
    private void open(Intent intent) throws Exception {
        if (Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData().toString().startsWith("https://polarbridge.example/auth/")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getData().toString()).openConnection();
            // Redirects are not followed, so the Location the server answers with is handed to the
            // activity as the browser's return.
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
            exports.mkdirs();
            File file = new File(exports, intent.getStringExtra(Intent.EXTRA_TITLE));
            Uri uri = Uri.parse("content://picker/" + file.getName());
            // What the activity writes to the picked uri lands in the file under the exports
            // folder.
            shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
        } else {
            printer.accept(Intent.ACTION_VIEW.equals(intent.getAction()) ? "browser: " + intent.getDataString()
                    : "activity: " + intent.toUri(0));
        }
    }

    /** The Link's SMS reaching the phone, as the carrier delivers it. */
    void receiveSms(String text) throws Exception {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp");
        List<byte[]> pdus = new ArrayList<>();
        // 67 characters per part; a 150-character text goes as 67, 67 and 16.
        for (int start = 0; start < text.length(); start += 67) {
            pdus.add(deliverPdu(LINK_PHONE, text.substring(start, Math.min(text.length(), start + 67))));
        }
        intent.putExtra("pdus", pdus.toArray(new Object[0]));
        activity.sendBroadcast(intent);
        // Runs 50 ms so the broadcast is processed before returning.
        run(50);
    }

    /** A 3GPP SMS-DELIVER with a UCS-2 body. */
    static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        address(out, from);
        out.write(0);
        out.write(0x08);
        out.writeBytes(timestamp());
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The length is the body's byte count, two per character, written as a single byte, so a
        // body above 127 characters would not fit.
        out.write(text.length);
        out.writeBytes(text);
        return out.toByteArray();
    }

    /** A 3GPP SMS-STATUS-REPORT with the given status (0: received). */
    static byte[] statusReport(int status) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x06);
        out.write(1);
        address(out, LINK_PHONE);
        out.writeBytes(timestamp());
        out.writeBytes(timestamp());
        // The status byte comes last; SmsTest passes other values to see how the app maps them.
        out.write(status);
        return out.toByteArray();
    }

    /** Now, in UTC, as the swapped semi-octets of a 3GPP time stamp. */
    private static byte[] timestamp() {
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC);
        int[] parts = {now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth(),
                now.getHour(), now.getMinute(), now.getSecond(), 0};
        byte[] out = new byte[7];
        // Each two-digit value is stored ones digit first: 25 becomes (5 << 4) | 2, that is 0x52.
        for (int i = 0; i < 7; i++) out[i] = (byte) ((parts[i] % 10) << 4 | parts[i] / 10);
        return out;
    }

    private static void address(ByteArrayOutputStream out, String phone) {
        String digits = phone.replace("+", "");
        out.write(digits.length());
        out.write(0x91);
        // An odd count gets a trailing F so the digits pair up; "123" becomes "123F" and is
        // written as 0x21, 0xF3.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
    }

    void close() {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
