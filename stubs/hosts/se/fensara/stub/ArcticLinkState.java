// Stand-in for the Arctic Link's firmware state: the RPC methods the app calls over tt-data, the
// controller state its commands change, its 20-second test-bench log and its cloud key.
package se.fensara.stub;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArcticLinkState {
    // Wire codes of the heater types, in the order TransportRules.heater reads them.
    private static final List<String> HEATERS = Arrays.asList("AIRDROME", "VEVOR", "VEVOR-BT",
            "SUNSTER", "HCALORY", "VEVOR2", "HYDROME", "CUSTOM");
    // The Link's surroundings: the networks in radio range and the passwords their routers accept.
    private static final String[][] NETWORKS = {
            {"Stugan", "wpa2-psk", "-54", "stugan2024"},
            {"Grannen 5G", "wpa2-psk", "-78", "grannen-hemlig"},
            {"Byns gästnät", "open", "-83", ""}};
    private static final double TEMPERATURE = 21.5; // the room the sensor sits in
    private static final SecureRandom RANDOM = new SecureRandom();

    /** What the installed firmware is and supports; a test makes an older Link by changing it. */
    public final JSONObject firmware;
    private final String deviceId;
    private final byte[] key = new byte[32];
    private final long started = System.currentTimeMillis();
    private final long boot = 1 + RANDOM.nextInt(Integer.MAX_VALUE);
    private final List<long[]> log = new ArrayList<>();
    private long revision = 1, lteRevision = 1, timerUntil, paidUntil;
    // 0 off, 1 on, 2 timer, 3 thermostat (AUTO), 5 power regulation (POWER).
    private int controlState, heaterType, ecoMode, powerSteps = 10, timerHours, alarmTemperature;
    private double setpoint = 20, hysteresis = 2, thermostatHysteresis = 2;
    private boolean powerAuto, thermostatStop = true;
    private String alarmRecipient = "", networkPreference = "wifi", licenseNonce = "";
    private final String[] admins = {"0", "0", "0", "0", "0"};
    // Per relay: mode (off/on/follow), configured seconds, end time of a timed pulse.
    private final String[] relayMode = {"off", "off"};
    private final int[] relaySeconds = new int[2];
    private final long[] relayUntil = new long[2];
    private String wifiState = "idle", wifiSsid = "", wifiReason = "", lteMode = "auto", lteApn = "";
    private JSONArray scanned = new JSONArray();

    public ArcticLinkState(String deviceId) {
        this.deviceId = deviceId;
        RANDOM.nextBytes(key);
        try {
            firmware = new JSONObject().put("version", "1.4.10").put("build", 1410).put("commandVersion", 2)
                    .put("thermostatHysteresisVersion", 1).put("thermostatStopVersion", 1)
                    .put("powerRegulationVersion", 1).put("networkPreferenceVersion", 1);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public synchronized String internetReply() {
        return "arcticlink://internet?d=" + deviceId + "&k=" + HexFormat.of().formatHex(key);
    }

    public synchronized byte[] block(byte[] message) {
        // No transfer is ever open (ota.begin refuses the package), so every block is refused.
        return new byte[] {1, 0, 0, 0, 0};
    }

    public synchronized JSONObject call(String method, JSONObject request) throws Exception {
        tick(System.currentTimeMillis());
        switch (method) {
            case "state": return state();
            case "command": return command(request);
            case "wifi.scan":
                scanned = new JSONArray();
                for (String[] network : NETWORKS) scanned.put(new JSONObject().put("ssid", network[0])
                        .put("security", network[1]).put("rssi", Integer.parseInt(network[2])));
                return new JSONObject().put("networks", scanned);
            case "wifi.status":
                return new JSONObject().put("state", wifiState).put("ssid", wifiSsid)
                        .put("reason", wifiReason).put("networks", scanned);
            case "wifi.connect": return wifiConnect(request.getString("ssid"), request.optString("password"));
            case "wifi.cancel":
                wifiState = "idle"; wifiSsid = ""; wifiReason = "";
                return new JSONObject().put("cancelled", true);
            case "lte.config": return lte();
            case "lte.configure":
                if (request.getLong("expectedRevision") != lteRevision)
                    throw new Exception("APN-inställningen har ändrats i Linken. Läs in den igen.");
                String mode = request.getString("mode");
                if (!mode.equals("auto") && !mode.equals("manual")) throw new Exception("Ogiltigt APN-läge.");
                lteMode = mode; lteApn = mode.equals("auto") ? "" : request.getString("apn"); lteRevision++;
                return lte();
            case "ota.status":
                return new JSONObject().put("model", "arctic-link-esp32-v1").put("build", firmware.get("build"))
                        .put("version", firmware.get("version")).put("active", false).put("committed", false)
                        .put("bootVerified", true);
            case "ota.abort": return new JSONObject().put("aborted", true);
            // This Link cannot check the maker's signature on a package made elsewhere.
            case "ota.begin": throw new Exception("Firmware signature rejected");
            case "testbench.read": return testBench(request.optLong("boot"), request.optLong("after"));
            case "cloud.pair":
                return new JSONObject().put("deviceId", deviceId).put("proof", hmac(request.getString("nonce")));
            case "cloud.license.challenge":
                byte[] nonce = new byte[16]; RANDOM.nextBytes(nonce);
                licenseNonce = HexFormat.of().formatHex(nonce);
                return new JSONObject().put("nonce", licenseNonce);
            case "cloud.license":
                JSONObject license = request.getJSONObject("license");
                boolean valid = deviceId.equals(license.optString("deviceId")) && !licenseNonce.isEmpty()
                        && licenseNonce.equals(license.optString("nonce"))
                        && hmac(deviceId + "|" + licenseNonce + "|" + license.optString("paidUntil"))
                        .equals(license.optString("signature"));
                if (valid) { paidUntil = license.optLong("paidUntil"); licenseNonce = ""; }
                return new JSONObject().put("applied", valid);
            default: throw new Exception("Unknown method");
        }
    }

    private JSONObject state() throws Exception {
        JSONArray relays = new JSONArray();
        for (int i = 0; i < 2; i++) relays.put(new JSONObject().put("mode", relayMode[i])
                .put("seconds", relaySeconds[i]).put("until", relayUntil[i]));
        // In this stub the temperature never changes and the signal strength is always 20, whereas
        // a real sensor and radio give readings that vary over time.
        return new JSONObject(firmware.toString()).put("model", "arctic-link-esp32-v1").put("deviceId", deviceId)
                .put("revision", revision).put("heaterType", heaterType)
                .put("networkPreference", networkPreference)
                .put("temperature", TEMPERATURE).put("temperatureValid", true)
                .put("controlState", controlState).put("powerAuto", powerAuto).put("setpoint", setpoint)
                .put("hysteresis", hysteresis).put("powerSteps", powerSteps)
                .put("thermostatStopEnabled", thermostatStop).put("thermostatHysteresis", thermostatHysteresis)
                .put("timerHours", timerHours).put("timerUntil", timerUntil)
                .put("ecoMode", ecoMode).put("sensorHold", false).put("signal", 20)
                .put("alarmRecipient", alarmRecipient).put("alarmTemperature", alarmTemperature)
                .put("admins", new JSONArray(Arrays.asList(admins))).put("relays", relays)
                .put("controlIdle", idle()).put("otaBusy", false).put("paidUntil", paidUntil);
    }

    private boolean idle() {
        return controlState == 0 && alarmRecipient.isEmpty()
                && relayMode[0].equals("off") && relayMode[1].equals("off");
    }

    private JSONObject command(JSONObject request) throws Exception {
        if (request.has("expectedRevision") && request.getLong("expectedRevision") != revision)
            throw new Exception("Linkens läge har ändrats. Läs in läget och försök igen.");
        String text = request.getString("command").trim();
        if (apply(text)) revision++;
        return new JSONObject().put("accepted", true).put("revision", revision);
    }

    /** Applies one command text as CommandRules.build makes it; false for queries. */
    private boolean apply(String text) throws Exception {
        Matcher m;
        long now = System.currentTimeMillis();
        if (text.matches("TEMP|TYPE|VERSION|ADMIN|SIGNAL")) return false;
        if (text.equals("ON")) { controlState = 1; powerAuto = false; timerUntil = 0; }
        else if (text.equals("OFF")) { controlState = 0; powerAuto = false; timerUntil = 0; }
        else if (text.matches("[+-]5?")) {
            setpoint = Math.max(5, Math.min(35, setpoint + Integer.parseInt(text.length() == 1 ? text + "1" : text)));
        }
        else if (HEATERS.contains(text)) heaterType = HEATERS.indexOf(text);
        else if ((m = match("AUTO=([0-9]+) H=([0-9]+)", text)) != null) {
            controlState = 3; powerAuto = false; timerUntil = 0;
            setpoint = Integer.parseInt(m.group(1)); hysteresis = Integer.parseInt(m.group(2));
        }
        else if (text.equals("/AUTO")) { if (controlState >= 3) controlState = 0; powerAuto = false; }
        else if ((m = match("POWER=([0-9]+) S=([0-9]+) T=(\\S+)(?: A=([01]))?(?: H=([0-9.]+))?", text)) != null) {
            if (!m.group(3).equals(HEATERS.get(heaterType))) throw new Exception("Värmartypen stämmer inte med Linken.");
            controlState = 5; powerAuto = true; timerUntil = 0;
            setpoint = Integer.parseInt(m.group(1)); powerSteps = Integer.parseInt(m.group(2));
            thermostatStop = !"0".equals(m.group(4));
            thermostatHysteresis = hysteresis = m.group(5) == null ? 2 : Double.parseDouble(m.group(5));
        }
        else if ((m = match("TIMER=([0-9]+)", text)) != null) {
            controlState = 2; powerAuto = false; timerHours = Integer.parseInt(m.group(1));
            timerUntil = now + timerHours * 3_600_000L;
        }
        else if (text.equals("/TIMER")) { if (controlState == 2) controlState = 0; timerUntil = 0; timerHours = 0; }
        else if ((m = match("ALARM=(-?[0-9]+) TO=(\\+[0-9]+)", text)) != null) {
            alarmTemperature = Integer.parseInt(m.group(1)); alarmRecipient = m.group(2);
        }
        else if (text.equals("/ALARM")) alarmRecipient = "";
        else if ((m = match("(/?)R([12])(\\*?)", text)) != null) {
            int relay = Integer.parseInt(m.group(2)) - 1;
            relayMode[relay] = !m.group(1).isEmpty() ? "off" : !m.group(3).isEmpty() ? "follow" : "on";
            // 100 seconds means on until turned off; shorter times make a pulse.
            relayUntil[relay] = relayMode[relay].equals("on") && relaySeconds[relay] > 0
                    && relaySeconds[relay] < 100 ? now + relaySeconds[relay] * 1000L : 0;
        }
        else if ((m = match("R([12])=([0-9]+)", text)) != null) relaySeconds[Integer.parseInt(m.group(1)) - 1] = Integer.parseInt(m.group(2));
        else if (text.equals("ECO1") || text.equals("ECO2")) ecoMode = text.charAt(3) - '0';
        else if (text.equals("/ECO")) ecoMode = 0;
        else if ((m = match("ADMIN([1-5])=(\\+[0-9]+|0)", text)) != null) admins[Integer.parseInt(m.group(1)) - 1] = m.group(2);
        else if ((m = match("NET=(WIFI|LTE)", text)) != null) networkPreference = m.group(1).toLowerCase(Locale.ROOT);
        else if (!text.equals("LEARN")) throw new Exception("Okänt kommando.");
        return true;
    }

    private static Matcher match(String pattern, String text) {
        Matcher m = Pattern.compile(pattern).matcher(text);
        return m.matches() ? m : null;
    }

    /** Logs every 20-second slot up to now with the state that held then, then ends expired timers. */
    private void tick(long now) {
        while (started + log.size() * 20_000L <= now) {
            boolean heating = controlState == 1 || controlState == 2 || controlState >= 3 && TEMPERATURE < setpoint;
            long requested = !heating ? 0 : !powerAuto ? powerSteps
                    : Math.min(powerSteps, Math.max(1, Math.round((setpoint - TEMPERATURE) / hysteresis * powerSteps)));
            // Column 5 is the heater's acknowledged step; these heaters send none.
            log.add(new long[] {log.size() + 1, log.size() * 20L, Math.round(TEMPERATURE * 100),
                    Math.round(setpoint * 100), requested, 0, powerSteps, 1 | controlState << 5});
        }
        if (controlState == 2 && now >= timerUntil) { controlState = 0; timerUntil = 0; timerHours = 0; }
        for (int i = 0; i < 2; i++) if (relayUntil[i] > 0 && now >= relayUntil[i]) { relayMode[i] = "off"; relayUntil[i] = 0; }
    }

    private JSONObject testBench(long askedBoot, long after) throws Exception {
        // Another boot's cursor means the phone starts from this boot's first row.
        long from = askedBoot == boot ? after : 0, end = Math.min(from + 24, log.size());
        JSONArray points = new JSONArray();
        for (long i = from; i < end; i++) {
            JSONArray row = new JSONArray();
            for (long value : log.get((int) i)) row.put(value);
            points.put(row);
        }
        return new JSONObject().put("version", 1).put("intervalSeconds", 20).put("boot", boot)
                .put("nowSeconds", (System.currentTimeMillis() - started) / 1000)
                .put("after", Math.max(from, end)).put("points", points)
                .put("more", end < log.size()).put("active", !idle()).put("gap", false);
    }

    /**
     * This stub settles the outcome at once, so the next wifi.status already shows connected or
     * failed, whereas joining a real network takes time after the reply that the attempt has
     * started.
     */
    private JSONObject wifiConnect(String ssid, String password) throws Exception {
        wifiSsid = ssid;
        wifiState = "failed";
        wifiReason = "not_found";
        for (String[] network : NETWORKS) {
            if (!network[0].equals(ssid)) continue;
            boolean accepted = network[3].equals(password);
            wifiState = accepted ? "connected" : "failed";
            wifiReason = accepted ? "" : "auth_failed";
        }
        return new JSONObject().put("started", true);
    }

    private JSONObject lte() throws Exception {
        return new JSONObject().put("mode", lteMode).put("apn", lteApn).put("revision", lteRevision);
    }

    private String hmac(String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }
}
