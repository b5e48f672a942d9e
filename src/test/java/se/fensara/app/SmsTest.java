/*
 * Tests the SMS side of the app at two levels. The first test goes through PhoneHost and the page
 * bridge, with replies delivered as carrier PDUs and sent messages answered automatically. The
 * others call Store, SmsBackend and the two receivers directly on the Robolectric application and
 * feed them PDUs from PhoneHost's static builders. Each test checks the outcome in what Store
 * reads back: a device's history of commands, newest first, its inbox, and the state fields that
 * replies and reports set.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private static final String LINK = PhoneHost.LINK_PHONE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application as the code under test, so it reads what the app wrote.
     */
    private final Store store = new Store(app);

    private static JSONObject link() throws Exception {
        return new JSONObject().put("name", "A").put("phone", LINK).put("simId", -1).put("heaterType", "AIRDROME");
    }

    private static void refused(String start, ThrowingRunnable run) {
        // Passes only when a RuntimeException is thrown and its message starts with the given
        // text; the full message is shown on failure.
        String message = assertThrows(RuntimeException.class, run).getMessage();
        assertTrue(message, message.startsWith(start));
    }

    private JSONObject command(int index) throws Exception {
        return store.read().getJSONArray("history").getJSONObject(index);
    }

    @Test
    public void linkRepliesUpdateTheStateAndAnSmsCommandGetsItsReports() throws Exception {
        PhoneHost phone = new PhoneHost();
        try {
            String id = phone.ok("addDevice", link()).getString("id");
            for (String reply : new String[]{"OK,TEMP=21,5 V", "AUTO=20 H=3", "HEATER TIMER 2h, ON", "R1 ON 30s",
                    "ALARM=-5 to +46701111111", "ADMIN: +46701111111,0,0,0,0046 70 222 22 22"})
                phone.receiveSms(reply);
            JSONObject state = phone.ok("state", null), relay = state.getJSONObject("relays").getJSONObject("1");
            long at = state.getJSONObject("temperature").getLong("smsAt");
            // The decimal comma in "21,5" is read as 21.5.
            assertEquals(21.5, state.getJSONObject("temperature").getDouble("value"), 0);
            assertEquals("{\"temperature\":20,\"hysteresis\":3}", state.getJSONObject("thermostat").toString());
            // Timer and relay end times are checked as lower bounds against the time the
            // temperature reply was stamped.
            assertTrue(state.getJSONObject("timer").getLong("expiresAt") >= at + 2 * 3_600_000L);
            assertEquals("relay_on 30", relay.getString("mode") + " " + relay.getInt("seconds"));
            assertTrue(relay.getLong("until") >= at + 30_000);
            assertEquals(-5, state.getJSONObject("alarm").getInt("temperature"));
            // The admin number written with a leading 00 and spaces comes back in plus form.
            assertEquals("[\"+46701111111\",\"0\",\"0\",\"0\",\"+46702222222\"]",
                    state.getJSONObject("module").getJSONArray("admins").toString());

            state = phone.ok("send", new JSONObject().put("action", "alarm_set").put("deviceId", id)
                    .put("transport", "sms").put("args", new JSONObject().put("temperature", 5)));
            var sms = shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1)).getLastSentTextMessageParams();
            // The message goes to the Link's number through the SIM with id 1 that PhoneHost set
            // up.
            assertEquals(LINK + " ALARM=5", sms.getDestinationAddress() + " " + sms.getText());
            // PhoneHost's steps report the message as sent and delivered, so the status turns
            // delivered within the 30-second wait.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                    && !state.getJSONArray("history").getJSONObject(0).getString("status").equals("delivered"); ) {
                phone.run(100);
                state = phone.ok("state", null);
            }
            assertEquals("delivered", state.getJSONArray("history").getJSONObject(0).getString("status"));
            assertEquals(5, state.getJSONObject("alarm").getInt("temperature"));
        } finally {
            phone.close();
        }
    }

    @Test
    public void sendRefusesBeforeStoringAndPacesCommands() throws Exception {
        store.addDevice(link());
        SmsBackend sms = new SmsBackend(app);
        JSONObject none = new JSONObject();
        ThrowingRunnable start = () -> sms.send("start", none);
        refused("Tillåt SMS", start);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        refused("Välj ett SIM-kort", start);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        // A default SIM id is set, but no active subscription has it.
        refused("Det valda SIM-kortet är inte aktivt", start);
        refused("Ställ först in aktiveringen för relä 1", () -> sms.send("relay_on", new JSONObject().put("relay", 1)));
        // None of the refusals left a command in the history.
        assertEquals(0, store.read().getJSONArray("history").length());

        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        // With subscription 1 active, the command is stored and starts in "sending".
        assertEquals("sending", sms.send("start", none).getString("status"));
        // While it is pending only a stop goes, and a stop right after a stop waits.
        refused("Ett SMS skickas redan.", () -> sms.send("eco_on", none));
        sms.send("stop", none);
        JSONObject device = store.read();
        // Moves the last stop a minute ahead so it still counts as just sent, however long the
        // test took.
        device.getJSONArray("history").getJSONObject(0).put("at", System.currentTimeMillis() + 60_000);
        store.write(device);
        refused("Vänta ett ögonblick", () -> sms.send("stop", none));
        // After results for both commands, eco_on is refused by the wait rather than as a pending
        // SMS.
        store.result(command(0).getString("id"), false, true, -1, "");
        store.result(command(1).getString("id"), false, true, -1, "");
        refused("Vänta ett ögonblick", () -> sms.send("eco_on", none));
        assertEquals(2, store.read().getJSONArray("history").length());
    }

    private void report(String id, String event, int code, Integer status) {
        // The data URI carries the command id and the event name; the report PDU is added only
        // when a status is given.
        Intent intent = new Intent(app, SmsResultReceiver.class).setData(Uri.parse("fensara://sms/" + id + "/" + event));
        if (status != null) intent.putExtra("pdu", PhoneHost.statusReport(status)).putExtra("format", "3gpp");
        // An ordered broadcast with the given initial result code, which the receiver can read
        // back; idle() then runs the delivery.
        app.sendOrderedBroadcast(intent, null, null, null, code, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void carrierReportsSetTheStatusAndRollBackFailures() throws Exception {
        store.addDevice(link());
        String[] ids = new String[6];
        for (int i = 0; i < 6; i++)
            ids[i] = store.add(store.read(), "alarm_set", new JSONObject().put("temperature", i), "", 1).getString("id");
        int ok = Activity.RESULT_OK;
        report(ids[0], "sent", ok, null);
        report(ids[1], "sent", SmsManager.RESULT_ERROR_NO_SERVICE, null);
        report(ids[2], "sent", 99, null);
        report(ids[2], "delivered", ok, 0x00);
        report(ids[3], "delivered", ok, 0x20);
        report(ids[4], "delivered", ok, 0x40);
        report(ids[0], "delivered", ok, null);
        String statuses = "";
        for (int i = 0; i < 6; i++) statuses += command(i).getString("status") + " ";
        // Read from newest: ids[5] has no report yet, ids[4] got 0x40 and ids[3] got 0x20. ids[2]
        // failed to send with code 99 yet got 0x00, ids[1] had no service, and ids[0] was sent but
        // its delivery report had no PDU.
        assertEquals("sending delivery_failed delivery_pending delivered failed delivery_unknown ", statuses);
        assertEquals("Ingen mobiltäckning. SMS kunde inte skickas.", command(4).getString("detail"));
        // Later reports do not undo a delivery state.
        report(ids[2], "sent", SmsManager.RESULT_ERROR_RADIO_OFF, null);
        assertEquals("delivered", command(3).getString("status"));
        // The alarm holds 3, the value of ids[3], whose delivery is still pending.
        assertEquals(3, store.read().getJSONObject("alarm").getInt("temperature"));
        // Sent, then not delivered: the alarm goes back to the one before.
        report(ids[5], "sent", ok, null);
        assertEquals(5, store.read().getJSONObject("alarm").getInt("temperature"));
        report(ids[5], "delivered", ok, 0x40);
        assertEquals(3, store.read().getJSONObject("alarm").getInt("temperature"));
    }

    private void incoming(byte[]... parts) {
        // Calls the receiver directly, without a broadcast.
        new IncomingSmsReceiver().onReceive(app, new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("format", "3gpp").putExtra("pdus", parts));
    }

    @Test
    public void incomingSmsIsTakenOnlyFromAConfiguredLink() throws Exception {
        store.addDevice(link());
        String first = store.read().getString("id");
        store.addDevice(link().put("phone", "+46709999999"));
        // RECEIVE_SMS is not granted yet, so this message is not taken.
        incoming(PhoneHost.deliverPdu(LINK, "TEMP=5"));
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        // Parts from two different senders: this message is not taken either.
        incoming(PhoneHost.deliverPdu(LINK, "ALARM="), PhoneHost.deliverPdu("+46709999999", "5"));
        // Parts are joined; the message reaches the Link that sent it, not the selected one.
        incoming(PhoneHost.deliverPdu(LINK, "ALARM="), PhoneHost.deliverPdu(LINK, "7"));
        assertEquals(0, store.read().getJSONArray("inbox").length());
        store.select(first);
        JSONObject device = store.read();
        assertEquals("ALARM=7", device.getJSONArray("inbox").getJSONObject(0).getString("body"));
        // One entry only: neither of the two earlier messages reached the inbox.
        assertEquals(1, device.getJSONArray("inbox").length());
        assertEquals(7, device.getJSONObject("alarm").getInt("temperature"));
    }

    @Test
    public void replyTimesDecideWhatCounts() throws Exception {
        store.addDevice(link());
        long now = System.currentTimeMillis(), base = now - 10_000;
        // Twelve replies are received in all, but the inbox holds eleven; the two identical
        // TEMP=20 at the same time are the only pair that match in both text and time.
        for (String reply : new String[]{"TEMP=20", "TEMP=20", "AUTO=22 H=2", "R1 ON 100s", "R2 ON 30s"}) store.receive(LINK, reply, base);
        // One millisecond older than the kept values, these change neither temperature nor
        // thermostat.
        store.receive(LINK, "TEMP=18", base - 1);
        store.receive(LINK, "AUTO=15 H=2", base - 1);
        // Stamped 400 seconds in the future, this reading does not replace 20 either.
        store.receive(LINK, "TEMP=30", now + 400_000);
        store.receive(LINK, "R2 OFF", base + 1);
        store.receive(LINK, "R2 ON", base + 2);
        store.receive(LINK, "R2 ON 101s", base + 3);
        // Two hours counted from three hours ago ended an hour ago, so the stored timer stays but
        // the snapshot shows none.
        store.receive(LINK, "HEATER TIMER 2h, ON", now - 3 * 3_600_000L);
        JSONObject device = store.read(), relays = device.getJSONObject("relays");
        assertEquals(11, device.getJSONArray("inbox").length());
        assertEquals(20, device.getJSONObject("temperature").getDouble("value"), 0);
        assertEquals(22, device.getJSONObject("thermostat").getInt("temperature"));
        assertEquals("{\"mode\":\"relay_on\",\"until\":0,\"seconds\":100}", relays.getJSONObject("1").toString());
        // 30 seconds after the plain "R2 ON" at base + 2; the later "R2 ON 101s" does not move it.
        assertEquals(base + 2 + 30_000, relays.getJSONObject("2").getLong("until"));
        assertFalse(device.isNull("timer"));
        assertTrue(store.snapshot().isNull("timer"));
        // A sent relay_on runs the configured seconds from when it was sent.
        String id = store.add(device, "relay_on", new JSONObject().put("relay", 2), "R2", 1).getString("id");
        store.result(id, false, true, -1, "");
        // The end is the command's updatedAt plus the same 30 seconds.
        assertEquals(command(0).getLong("updatedAt") + 30_000, store.read().getJSONObject("relays").getJSONObject("2").getLong("until"));
    }
}
