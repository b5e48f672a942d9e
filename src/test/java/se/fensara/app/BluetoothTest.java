/*
 * Exercises pairing, control, queries, Wi-Fi and LTE setup over Bluetooth through the PhoneHost
 * bridge. It also checks frame sizing and ExchangeGate. Most tests start from pair(), which
 * creates the host and records the device id. link() reads the Link's own state directly, so a
 * test can compare what the bridge answered with what changed on the device side.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5–J7 through the bridge against the Arctic Link stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Created by pair() in each test and closed after each test, even when a test fails.
     */
    private PhoneHost phone;
    private String id;

    @After
    public void close() {
        if (phone != null) phone.close();
    }

    /**
     * Starts a fresh host, takes the device id from the ready answer, and connects with the Link's
     * current pair reply.
     */
    private JSONObject pair() throws Exception {
        phone = new PhoneHost();
        id = phone.ok("ready", null).getString("id");
        return connection("bleConnect", new JSONObject().put("code", phone.link.pairReply()));
    }

    /**
     * Sends a connection action and returns the "connections" object of the answer.
     */
    private JSONObject connection(String action, JSONObject body) throws Exception {
        return phone.ok("connection", body.put("action", action)).getJSONObject("connections");
    }

    /**
     * Returns the error text of a call that the bridge refuses.
     */
    private String error(String method, JSONObject payload) throws Exception {
        return phone.call(method, payload).getString("error");
    }

    /**
     * Sends a command over Bluetooth for the recorded device; send refuses a transport or device
     * id that does not match the saved choice.
     */
    private JSONObject send(String action, JSONObject args) throws Exception {
        return phone.ok("send", new JSONObject().put("action", action).put("args", args)
                .put("deviceId", id).put("transport", "bluetooth"));
    }

    /**
     * Reads the Link's state without going through the bridge.
     */
    private JSONObject link() throws Exception {
        return phone.link.state.call("state", new JSONObject());
    }

    /**
     * Saves the device's communication mode as bluetooth, which send compares with the requested
     * transport.
     */
    private void bluetoothMode() throws Exception {
        phone.ok("saveUi", new JSONObject().put("deviceId", id)
                .put("controls", new JSONObject().put("communication-mode", "bluetooth")));
    }

    @Test
    public void pairThenConnectWithoutCodeAndFailedPendingPairingKeepsConfirmed() throws Exception {
        JSONObject paired = pair();
        assertTrue(paired.getBoolean("bluetooth"));
        assertTrue(paired.getBoolean("paired"));
        assertEquals(PhoneHost.LINK_NAME, paired.getString("identity"));
        // After a disconnect, connecting without a code reuses the confirmed pairing.
        assertFalse(connection("bleDisconnect", new JSONObject()).getBoolean("bluetooth"));
        assertTrue(connection("bleConnect", new JSONObject()).getBoolean("bluetooth"));

        // read with false returns the confirmed credentials and read with true the pending ones.
        PairingStore store = new PairingStore(phone.activity);
        JSONObject confirmed = store.read(id, false);
        JSONObject bad = new JSONObject().put("action", "bleConnect");
        // The whole reply with its "PAIR " prefix is refused; only the reply itself is accepted.
        assertEquals("Klistra in hela svaret på SMS PAIR.",
                error("connection", bad.put("code", "PAIR " + phone.link.pairReply())));
        assertEquals("Koden gäller en annan Arctic Link. Lägg till den som en separat enhet i appen.",
                error("connection", bad.put("code", phone.link.pairReply().replace(PhoneHost.LINK_NAME, "AL-000000000000"))));
        // A code the Link refuses leaves fresh pending credentials that never open a session.
        assertEquals("Parkopplingen nekades. Begär en ny kod med SMS PAIR.",
                error("connection", bad.put("code", phone.link.pairReply().replaceAll("p=\\w+", "p=" + "0".repeat(32)))));
        // The refused code left pending credentials. A plain reconnect succeeds with the confirmed
        // pairing, clears the pending ones, and leaves the confirmed credentials unchanged.
        assertNotNull(store.read(id, true));
        assertTrue(connection("bleConnect", new JSONObject()).getBoolean("bluetooth"));
        assertNull(store.read(id, true));
        assertEquals(confirmed.toString(), store.read(id, false).toString());
    }

    @Test
    public void bluetoothCommandChangesTheLinkAndQueryIsAnsweredFromItsState() throws Exception {
        pair();
        bluetoothMode();
        // The revision is taken before the command so the change can be checked as exactly one
        // step.
        long revision = link().getLong("revision");
        // Sending reconnects by itself with the confirmed pairing.
        connection("bleDisconnect", new JSONObject());
        // The device was disconnected, so this send must reconnect first. Start sets controlState
        // 1, and history is newest first, so index 0 is this command.
        JSONObject state = send("start", new JSONObject());
        assertEquals(1, link().getInt("controlState"));
        assertEquals(revision + 1, link().getLong("revision"));
        JSONObject entry = state.getJSONArray("history").getJSONObject(0);
        assertEquals("ON", entry.getString("body"));
        assertEquals("accepted", entry.getString("status"));

        // A query leaves the revision unchanged and its temperature comes from the Link's state.
        state = send("query_temperature", new JSONObject());
        assertEquals(revision + 1, link().getLong("revision"));
        entry = state.getJSONArray("history").getJSONObject(0);
        assertEquals("Status hämtad från Arctic Link.", entry.getString("detail"));
        assertEquals(21.5, state.getJSONObject("temperature").getDouble("value"), 0);
    }

    @Test
    public void bluetoothSendChecks() throws Exception {
        pair();
        bluetoothMode();
        // The saved mode is bluetooth, so a request naming sms, or another device id, is refused
        // as a changed choice.
        JSONObject stale = new JSONObject().put("action", "start").put("deviceId", id).put("transport", "sms");
        String changed = "Enheten eller kommunikationssättet ändrades. Kontrollera valet och försök igen.";
        assertEquals(changed, error("send", stale));
        assertEquals(changed, error("send", stale.put("transport", "bluetooth").put("deviceId", "other")));

        // The app says VEVOR, the Link AIRDROME: control is refused, stop, queries and type_set are not.
        phone.ok("configure", new JSONObject().put("name", "Stugan").put("phone", "").put("simId", -1)
                .put("heaterType", "VEVOR"));
        // stale, start and power are one object changed in place, so every later put also alters
        // the others.
        JSONObject start = stale.put("deviceId", id);
        assertEquals("Värmartypen i Linken skiljer sig från appen. Kontrollera den i Inställningar och skicka rätt typ via SMS.",
                error("send", start));
        // The refused start never reached the Link.
        assertEquals(0, link().getInt("controlState"));
        send("stop", new JSONObject());
        send("query_type", new JSONObject());
        send("type_set", new JSONObject());
        // Stop, queries and type_set pass despite the mismatch; heaterType 1 is the code that
        // TransportRules.heater maps to the app's configured type.
        assertEquals(1, link().getInt("heaterType"));
        // This Link has the capabilities power regulation with hysteresis and stop needs.
        send("power_auto_set", new JSONObject().put("temperature", 22).put("steps", 5)
                .put("autoStop", true).put("hysteresis", "2,5"));
        // The comma decimal "2,5" arrives at the Link as 2.5, and controlState becomes 5.
        assertEquals(5, link().getInt("controlState"));
        assertEquals(2.5, link().getDouble("hysteresis"), 0);
        // An older Link: each missing capability names the firmware that brings it.
        JSONObject power = start.put("action", "power_auto_set").put("args", new JSONObject()
                .put("temperature", 22).put("steps", 5).put("hysteresis", "2,5").put("autoStop", true));
        JSONObject firmware = phone.link.state.firmware;
        // With all feature versions zeroed, the refusal names one missing capability at a time:
        // hysteresis first, then autoStop once hysteresis is removed, then steps.
        firmware.put("thermostatHysteresisVersion", 0).put("thermostatStopVersion", 0).put("powerRegulationVersion", 0);
        assertEquals("Uppdatera Arctic Link till firmware 1.4.10 för justerbar hysteres.", error("send", power));
        power.getJSONObject("args").remove("hysteresis");
        assertEquals("Uppdatera Arctic Link till firmware 1.4.8 för valbar avstängande termostat.", error("send", power));
        power.getJSONObject("args").remove("autoStop");
        assertEquals("Uppdatera Arctic Link till firmware 1.4.4 för valbart antal effektsteg.", error("send", power));
        // commandVersion 1 makes timer_set fail with a general software update message instead of
        // a firmware version.
        firmware.put("commandVersion", 1);
        assertEquals("Uppdatera Linkens mjukvara för denna inställning via Bluetooth eller Wi-Fi.",
                error("send", power.put("action", "timer_set").put("args", new JSONObject().put("hours", 2).put("offConfirmed", "true"))));
        // Restores the versions so the start below is refused only for the installing update.
        firmware.put("commandVersion", 2).put("powerRegulationVersion", 1);
        start.put("action", "start").put("args", new JSONObject());

        // An installing update blocks Bluetooth control (no stand-in release can start one).
        Field field = MainActivity.class.getDeclaredField("updater");
        field.setAccessible(true);
        Field installing = FirmwareUpdater.class.getDeclaredField("installing");
        installing.setAccessible(true);
        installing.set(field.get(phone.activity), true);
        long revision = link().getLong("revision");
        assertEquals("Avbryt uppdateringen innan du styr värmaren via Bluetooth eller internet.", error("send", start));
        assertEquals(revision, link().getLong("revision"));
        installing.set(field.get(phone.activity), false);
    }

    @Test
    public void wifiAndLteSetupOverBluetooth() throws Exception {
        pair();
        // The scan answer lists three networks.
        JSONObject wifi = connection("wifiScan", new JSONObject()).getJSONObject("wifi");
        assertEquals(3, wifi.getJSONArray("networks").length());
        // A long password makes the request span several RPC write chunks.
        JSONObject join = new JSONObject().put("ssid", "Grannen 5G").put("security", "wpa2-psk");
        // A wrong password yields state failed with reason auth_failed, not a refused call; the
        // right ssid and password then connect.
        wifi = connection("wifiConnect", join.put("password", "x".repeat(300))).getJSONObject("wifi");
        assertEquals("failed", wifi.getString("state"));
        assertEquals("auth_failed", wifi.getString("reason"));
        wifi = connection("wifiConnect", join.put("ssid", "Stugan").put("password", "stugan2024")).getJSONObject("wifi");
        assertEquals("connected", wifi.getString("state"));
        assertEquals("Stugan", connection("wifiStatus", new JSONObject()).getJSONObject("wifi").getString("ssid"));
        // Cancelling returns the Wi-Fi state to idle.
        assertEquals("idle", connection("wifiCancel", new JSONObject()).getJSONObject("wifi").getString("state"));

        JSONObject lte = connection("lteStatus", new JSONObject()).getJSONObject("lte");
        assertEquals("auto", lte.getString("mode"));
        long revision = lte.getLong("revision");
        // save is reused and changed in place, and expectedRevision must match the Link's current
        // LTE revision.
        JSONObject save = new JSONObject().put("action", "lteSave").put("expectedRevision", revision);
        // An empty mode is refused, and a manual APN may not be "AUTO" or contain a space.
        assertEquals("Välj automatiskt eller manuellt APN.", error("connection", save.put("mode", "")));
        assertEquals("Ange APN från operatören.", error("connection", save.put("mode", "manual").put("apn", "AUTO")));
        assertEquals("Ange APN från operatören.", error("connection", save.put("apn", "data net")));
        lte = connection("lteSave", save.put("apn", "data.net")).getJSONObject("lte");
        assertEquals("data.net", lte.getString("apn"));
        assertEquals(revision + 1, lte.getLong("revision"));
        // Saving again with the old revision is refused. With revision + 1 the save succeeds, and
        // auto mode clears the APN to an empty string.
        assertEquals("APN-inställningen har ändrats i Linken. Läs in den igen.", error("connection", save.put("mode", "auto")));
        lte = connection("lteSave", save.put("expectedRevision", revision + 1)).getJSONObject("lte");
        assertEquals("", lte.getString("apn"));
    }

    @Test
    public void frameSizesAndOneExchangeAtATime() {
        // The legacy size does not grow steadily with MTU: 180 at 23 and 130, 66 at 131, 153 at
        // 247, and 180 at 517. binary gives 0 at MTU 23.
        assertEquals(180, BleFrameSizing.legacy(23));
        assertEquals(180, BleFrameSizing.legacy(130));
        assertEquals(66, BleFrameSizing.legacy(131));
        assertEquals(153, BleFrameSizing.legacy(247));
        assertEquals(180, BleFrameSizing.legacy(517));
        assertEquals(0, BleFrameSizing.binary(23));
        assertEquals(223, BleFrameSizing.binary(247));
        assertEquals(480, BleFrameSizing.binary(517));

        // The gate holds one exchange at a time. A second begin is refused, and finishing a future
        // that is not active neither succeeds nor completes it. A late fail after finish returns
        // false. cancel fails the active future exceptionally and frees the gate for a new begin.
        ExchangeGate gate = new ExchangeGate();
        CompletableFuture<byte[]> first = new CompletableFuture<>(), second = new CompletableFuture<>();
        assertTrue(gate.begin(first));
        assertFalse(gate.begin(second));
        assertFalse(gate.finish(second, new byte[1]));
        assertFalse(second.isDone());
        assertTrue(gate.finish(first, new byte[] {7}));
        assertEquals(7, first.join()[0]);
        assertFalse(gate.fail(first, new Exception("late")));
        assertTrue(gate.begin(second));
        gate.cancel(new Exception("bröts"));
        assertTrue(second.isCompletedExceptionally());
        assertTrue(gate.begin(new CompletableFuture<>()));
    }
}
