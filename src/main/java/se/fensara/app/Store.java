/*
 * Keeps the whole app and device state as one JSON string in shared preferences. Every public
 * operation takes LOCK, re-parses that string through root(), changes the parsed tree and commits
 * the whole tree back. root() also migrates older single-device layouts into a root that holds a
 * devices array and an activeDeviceId. Commands are prepended to a device's newest-first history
 * by add, smsDraft or transportStart, then moved forward by result or transportResult, which apply
 * or roll back their effects. SMS replies arrive through receive and cloud reports through
 * remoteState; both set values through replyEffect, where a newer timestamp wins.
 */
package se.fensara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persists app and device state as JSON in shared preferences. */
public final class Store {
    /**
     * Public and static, so every Store instance and any outside class can serialize on the same
     * monitor. The methods here nest calls to each other, for example write inside add inside
     * transportStart, which works because Java monitors are reentrant.
     */
    public static final Object LOCK = new Object();
    /**
     * Single source of truth. The whole state lives under the "state" key, and no parsed copy is
     * kept between calls.
     */
    private final SharedPreferences prefs;

    /**
     * Uses the application context so the store does not keep a shorter-lived context alive.
     */
    public Store(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("arctic_link", Context.MODE_PRIVATE);
    }

    /**
     * Lets code in the same package supply any SharedPreferences instance directly.
     */
    Store(SharedPreferences preferences) { prefs = preferences; }

    /**
     * Deep copy by serializing and re-parsing, so later changes to the copy never reach the source
     * tree and the reverse also holds.
     */
    private static JSONObject cloneObject(JSONObject source) throws JSONException {
        return new JSONObject(source.toString());
    }

    /**
     * Five "0" strings, one per admin slot. adminReply and effectValue treat "0" as an empty slot.
     */
    private static JSONArray zeros() {
        return new JSONArray().put("0").put("0").put("0").put("0").put("0");
    }

    /**
     * Template for a new device. It has no "devices" key, so when root() starts from it the
     * template takes the legacy wrap path and becomes the only device of a new root.
     */
    private static JSONObject fresh() throws JSONException {
        return new JSONObject()
                .put("schema", 3)
                .put("id", UUID.randomUUID().toString())
                .put("config", new JSONObject()
                        .put("name", "Min Arctic Link")
                        .put("phone", "")
                        .put("simId", -1)
                        .put("heaterType", "AIRDROME")
                        .put("relay1Name", "Relä 1")
                        .put("relay2Name", "Relä 2"))
                .put("onboardingDone", false)
                .put("history", new JSONArray())
                .put("inbox", new JSONArray())
                .put("temperature", JSONObject.NULL)
                .put("module", new JSONObject()
                        .put("admins", zeros())
                        .put("adminNames", new JSONArray())
                        .put("adminTimes", new JSONArray()))
                .put("controls", new JSONObject())
                .put("drafts", new JSONObject())
                .put("effects", new JSONObject());
    }

    /**
     * Parses the stored state on every call, so each caller gets a detached tree that persists
     * only through commit. With no stored text, the result is a freshly wrapped root holding one
     * new device, and it is committed immediately.
     */
    private JSONObject root() throws JSONException {
        String text = prefs.getString("state", null);
        JSONObject value = text == null ? fresh() : new JSONObject(text);
        // Current layout. optInt defaults to 0 here, so a missing schema never takes this branch.
        if (value.optInt("schema") >= 3 && value.has("devices")) {
            JSONArray devices = value.getJSONArray("devices");
            boolean changed = false;
            // Back-fills the relays map on each device that lacks it. It commits only when some
            // device was actually changed, so plain reads do not rewrite preferences.
            for (int i = 0; i < devices.length(); i++) if (ensureRelays(devices.getJSONObject(i))) changed = true;
            if (changed) commit(value);
            return value;
        }
        // A missing schema counts as 1. Schema-1 data has its config rebuilt from name, phone and
        // simId only, with a fixed heater type and no relay names; config() later falls back to
        // default relay names.
        if (value.optInt("schema", 1) < 2) {
            JSONObject config = value.getJSONObject("config");
            value.put("config", new JSONObject().put("name", config.optString("name", "Min Arctic Link"))
                    .put("phone", config.optString("phone", "")).put("simId", config.optInt("simId", -1))
                    .put("heaterType", "AIRDROME"));
            // Legacy power fields are dropped. Onboarding, inbox and temperature are reset for the
            // migrated device.
            value.remove("power");
            value.remove("powerAt");
            value.remove("powerKnown");
            value.remove("lastSubmitAt");
            value.put("onboardingDone", false).put("inbox", new JSONArray()).put("temperature", JSONObject.NULL);
        }
        // Adds every top-level key from the template that the old object lacks, such as controls,
        // drafts or effects. Keys that already exist are kept unchanged.
        JSONObject template = fresh();
        Iterator<String> keys = template.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!value.has(key)) value.put(key, template.get(key));
        }
        // The migrated object becomes the single device. Its own id becomes the active device id
        // of the new root.
        value.put("schema", 3);
        ensureRelays(value);
        JSONObject wrapped = new JSONObject().put("schema", 3).put("activeDeviceId", value.getString("id"))
                .put("devices", new JSONArray().put(value));
        // Persists the migration at once, so the wrap path runs only once per stored legacy state.
        commit(wrapped);
        return wrapped;
    }

    // Builds per-relay state from the legacy relayModes map and the relay commands in the history.
    private static boolean ensureRelays(JSONObject device) throws JSONException {
        // A device that already has relays is left alone, so ensureRelays is idempotent. It
        // returns true only when it added the map, which lets root() decide whether to commit.
        if (device.has("relays")) return false;
        JSONObject relays = new JSONObject();
        JSONObject modes = device.optJSONObject("relayModes");
        JSONArray history = device.optJSONArray("history");
        // Only relays 1 and 2 exist. Each starts from its legacy relayModes entry, or relay_off,
        // with until 0.
        for (int relay = 1; relay <= 2; relay++) {
            String key = String.valueOf(relay);
            JSONObject value = new JSONObject().put("mode", modes == null ? "relay_off" : modes.optString(key, "relay_off")).put("until", 0);
            long turnedOnAt = 0;
            // History is newest first, because add and smsDraft prepend. So the first relay_time
            // match gives the latest duration, and the first relay_on match gives the latest
            // switch-on time.
            if (history != null) for (int i = 0; i < history.length(); i++) {
                JSONObject command = history.getJSONObject(i);
                JSONObject args = command.optJSONObject("args");
                String status = command.optString("status");
                // Skips commands for another relay and commands whose status is not one of the
                // four listed ones.
                if (args == null || args.optInt("relay") != relay || !Arrays.asList("sent", "delivered", "delivery_pending", "delivery_unknown").contains(status)) continue;
                // The has("seconds") check keeps only the newest relay_time. Durations outside
                // 1..100 are ignored.
                if (command.optString("action").equals("relay_time") && !value.has("seconds")) {
                    int seconds = args.optInt("seconds");
                    if (seconds >= 1 && seconds <= 100) value.put("seconds", seconds);
                }
                // turnedOnAt stays at the first, that is newest, relay_on timestamp found.
                if (command.optString("action").equals("relay_on") && turnedOnAt == 0) turnedOnAt = command.optLong("at");
            }
            int seconds = value.optInt("seconds");
            // A running timer is rebuilt only for 1..99 seconds. Example: on at 1,000,000 ms with
            // 30 s gives until 1,030,000. A value of exactly 100 keeps until at 0.
            if (seconds > 0 && seconds < 100 && turnedOnAt > 0) value.put("until", turnedOnAt + seconds * 1000L);
            relays.put(key, value);
        }
        device.put("relays", relays);
        return true;
    }

    /**
     * A root-level flag rather than a per-device one. snapshot() reports it as followExplained.
     */
    public void markFollowExplained() throws JSONException {
        synchronized (LOCK) { JSONObject root = root(); root.put("followExplained", true); commit(root); }
    }

    /**
     * Returns the live relay object inside the device, not a copy, so changes made by callers
     * alter the device. A missing slot is created as relay_off with until 0.
     */
    private static JSONObject relay(JSONObject device, int number) throws JSONException {
        ensureRelays(device);
        JSONObject value = device.getJSONObject("relays");
        String key = String.valueOf(number);
        if (!value.has(key)) value.put(key, new JSONObject().put("mode", "relay_off").put("until", 0));
        return value.getJSONObject(key);
    }

    /**
     * Configured means relays.N.seconds is a JSON number that is a finite whole value from 1 to
     * 100. Examples: 30 gives true, 30.5 gives false, and the string "30" gives false.
     */
    public static boolean relayConfigured(JSONObject device, int relay) {
        if (relay < 1 || relay > 2) return false;
        JSONObject relays = device.optJSONObject("relays");
        JSONObject value = relays == null ? null : relays.optJSONObject(String.valueOf(relay));
        Object seconds = value == null ? null : value.opt("seconds");
        if (!(seconds instanceof Number)) return false;
        double number = ((Number) seconds).doubleValue();
        return Double.isFinite(number) && number == Math.rint(number) && number >= 1 && number <= 100;
    }

    /**
     * Guards the on, off and follow actions. relay_time is not checked, because it is the action
     * that sets the seconds.
     */
    public static void requireRelayConfiguration(JSONObject device, String action, JSONObject args) {
        if (Arrays.asList("relay_on", "relay_off", "relay_follow").contains(action) &&
                !relayConfigured(device, args.optInt("relay")))
            throw new IllegalStateException("Ställ först in aktiveringen för relä " + args.optInt("relay") + " under Inställningar → Reläer.");
    }

    /**
     * Builds the next relay state on a clone, so the device is not changed until setEffect stores
     * the result.
     */
    private static JSONObject relayCommand(JSONObject device, int number, String action, int timeSeconds, long when) throws JSONException {
        JSONObject value = cloneObject(relay(device, number));
        // relay_time changes only the duration. The current mode and until are kept.
        if (action.equals("relay_time")) return value.put("seconds", timeSeconds);
        value.put("mode", action).put("until", 0);
        int seconds = value.optInt("seconds");
        // Only relay_on with 1..99 seconds gets a deadline. Example: when 5,000 and 10 s gives
        // until 15,000. Any other action clears until to 0.
        if (action.equals("relay_on") && seconds > 0 && seconds < 100) value.put("until", when + seconds * 1000L);
        return value;
    }

    /**
     * Uses the synchronous commit(), which reports failure. A failed write throws instead of
     * leaving the caller believing the state was saved.
     */
    private void commit(JSONObject value) {
        if (!prefs.edit().putString("state", value.toString()).commit()) throw new IllegalStateException("Kunde inte spara appdata.");
    }

    /**
     * Linear search by id. It throws IllegalArgumentException when the id is gone, for example
     * after configure() gave the device a new id.
     */
    private static JSONObject device(JSONObject root, String id) throws JSONException {
        JSONArray devices = root.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) if (devices.getJSONObject(i).getString("id").equals(id)) return devices.getJSONObject(i);
        throw new IllegalArgumentException("Arctic Link-enheten finns inte längre.");
    }

    /**
     * Returns the active device from a freshly parsed root. Changes to it persist only through
     * write().
     */
    public JSONObject read() throws JSONException {
        synchronized (LOCK) {
            JSONObject root = root();
            return device(root, root.getString("activeDeviceId"));
        }
    }

    /**
     * add() first stores the command with status sending. This method then overwrites the
     * transport fields and writes again, so the command is committed twice. The returned clone is
     * detached from the device.
     */
    public JSONObject transportStart(String deviceId, String action, JSONObject args, String body, String transport) throws Exception {
        synchronized (LOCK) {
            JSONObject root = root();
            JSONObject device = device(root, deviceId);
            // simId -1 marks that no SIM card is chosen for this command.
            JSONObject command = add(device, action, args, body, -1);
            command.put("transport", transport)
                    .put("status", "submitting")
                    .put("detail", "Skickar via " + (transport.equals("bluetooth") ? "Bluetooth" : "internet") + "…");
            write(device);
            return cloneObject(command);
        }
    }

    /**
     * A query is recorded and immediately marked accepted. Its detail text depends on whether it
     * went over the internet.
     */
    public void transportQuery(String deviceId, String action, JSONObject args, String body, String transport) throws Exception {
        transportResult(deviceId, transportStart(deviceId, action, args, body, transport).getString("id"),
                "accepted", transport.equals("internet")
                        ? "Senaste rapporten hämtad från servern. Se mättiden vid temperaturen."
                        : "Status hämtad från Arctic Link.", null);
    }

    /**
     * Finds the command by id on the given device and updates its status and server timing fields.
     */
    public void transportResult(String deviceId, String id, String status, String detail, JSONObject server) throws JSONException {
        synchronized (LOCK) {
            // Any status outside the six listed is dropped silently, and nothing is read or
            // written.
            if (!Arrays.asList("queued", "accepted", "rejected", "unknown", "expired", "superseded").contains(status)) return;
            JSONObject root = root();
            JSONObject device = device(root, deviceId);
            JSONArray history = device.getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject command = history.getJSONObject(i);
                // Only commands that carry a transport field qualify. Commands created by add()
                // alone never get one.
                if (!id.equals(command.optString("id")) || !command.has("transport")) continue;
                // accepted is final. Later results for the same command are ignored and nothing is
                // committed.
                if ("accepted".equals(command.optString("status"))) return;
                command.put("status", status).put("detail", detail).put("updatedAt", System.currentTimeMillis());
                // Server fields are copied only when a server object is given. With a server
                // object, an unknown status also becomes final through resultFinal.
                if (server != null && server.has("expiresAt")) command.put("expiresAt", server.getLong("expiresAt"));
                if (server != null) command.put("serverReceived", true);
                if (server != null && status.equals("unknown")) command.put("resultFinal", true);
                if (server != null) for (String name : new String[]{"queuedAt", "acknowledgedAt", "queueToAckMs"})
                    if (server.has(name)) command.put(name, server.getLong(name));
                // Acceptance applies the command's effect and then relabels that effect entry's
                // source from sent to reply.
                if ("accepted".equals(status)) {
                    applyEffect(device, command, false);
                    String key = effectKey(command.getString("action"), command.getJSONObject("args"));
                    if (key != null) device.getJSONObject("effects").getJSONObject(key).put("source", "reply");
                }
                // Commits after the first matching command. If no command matches, nothing is
                // written.
                commit(root);
                return;
            }
        }
    }

    /**
     * Returns a clone of the stored cloudSnapshot, or null when none has been cached.
     */
    public JSONObject cachedCloud(String deviceId) throws JSONException {
        synchronized (LOCK) {
            JSONObject device = device(root(), deviceId);
            JSONObject cached = device.optJSONObject("cloudSnapshot");
            return cached == null ? null : cloneObject(cached);
        }
    }

    /**
     * Stores a clone, so later changes to the caller's object do not alter what is stored.
     */
    public void cacheCloud(String deviceId, JSONObject cloud) throws JSONException {
        synchronized (LOCK) {
            JSONObject root = root();
            device(root, deviceId).put("cloudSnapshot", cloneObject(cloud));
            commit(root);
        }
    }

    /**
     * History is newest first, so this returns a copy of the latest internet command that
     * TransportRules.query rejects, or null when there is none.
     */
    public JSONObject remoteCommand(String deviceId) throws JSONException {
        synchronized (LOCK) {
            JSONArray history = device(root(), deviceId).getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject command = history.getJSONObject(i);
                if ("internet".equals(command.optString("transport")) && !TransportRules.query(command.optString("action"))) return cloneObject(command);
            }
            return null;
        }
    }

    /**
     * Lets CommandFollowUp.reserve decide on the matching command. The store commits only when a
     * reservation was made, and returns false when the id is not found.
     */
    public boolean reserveCommandRead(String deviceId, String id, long now, boolean forced) throws JSONException {
        synchronized (LOCK) {
            JSONObject root = root();
            JSONArray history = device(root, deviceId).getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject command = history.getJSONObject(i);
                if (!id.equals(command.optString("id"))) continue;
                // reserve may change the command in place. Those changes persist only through the
                // commit on the next line.
                boolean reserved = CommandFollowUp.reserve(command, now, forced);
                if (reserved) commit(root);
                return reserved;
            }
            return false;
        }
    }

    /**
     * Hands the matching command to CommandFollowUp.completed and always commits. An unknown id
     * changes nothing.
     */
    public void commandReadCompleted(String deviceId, String id, long finishedAt, boolean ok) throws JSONException {
        synchronized (LOCK) {
            JSONObject root = root();
            JSONArray history = device(root, deviceId).getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject command = history.getJSONObject(i);
                if (!id.equals(command.optString("id"))) continue;
                CommandFollowUp.completed(command, finishedAt, ok);
                commit(root);
                return;
            }
        }
    }

    /**
     * Checks only the newest internet non-query command, because the loop returns on the first one
     * found.
     */
    public boolean remotePending(String deviceId) throws JSONException {
        synchronized (LOCK) {
            JSONArray history = device(root(), deviceId).getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject command = history.getJSONObject(i);
                if (!"internet".equals(command.optString("transport")) || TransportRules.query(command.optString("action"))) continue;
                // The command is pending while its status is submitting, queued or unknown and now
                // is before expiresAt. Without expiresAt the limit is at plus two hours. Example:
                // at 0 gives a limit of 7,200,000 ms.
                return Arrays.asList("submitting", "queued", "unknown").contains(command.optString("status")) &&
                        System.currentTimeMillis() < command.optLong("expiresAt", command.optLong("at") + 2L * 60L * 60L * 1000L);
            }
            return false;
        }
    }

    /**
     * Returns "" when nothing is pending. Otherwise it returns the id of the same newest internet
     * non-query command that remotePending examined.
     */
    public String pendingRemoteCommand(String deviceId) throws JSONException {
        synchronized (LOCK) {
            if (!remotePending(deviceId)) return "";
            JSONArray history = device(root(), deviceId).getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject command = history.getJSONObject(i);
                if ("internet".equals(command.optString("transport")) && !TransportRules.query(command.optString("action")))
                    return command.optString("id");
            }
            return "";
        }
    }

    /**
     * An unknown id reports true, so a missing command is treated as already probed.
     */
    public boolean remoteProbeUsed(String deviceId, String id) throws JSONException {
        synchronized (LOCK) {
            JSONArray history = device(root(), deviceId).getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject command = history.getJSONObject(i);
                if (id.equals(command.optString("id"))) return command.optBoolean("statusProbeUsed");
            }
            return true;
        }
    }

    /**
     * Sets statusProbeUsed at most once and commits only when the flag actually changes.
     */
    public void consumeRemoteProbe(String deviceId, String id) throws JSONException {
        synchronized (LOCK) {
            JSONObject root = root();
            JSONArray history = device(root, deviceId).getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                JSONObject command = history.getJSONObject(i);
                if (!id.equals(command.optString("id"))) continue;
                if (!command.optBoolean("statusProbeUsed")) {
                    command.put("statusProbeUsed", true);
                    commit(root);
                }
                return;
            }
        }
    }

    /**
     * Merges a device report into temperature, thermostat, remoteInfo, admins and alarm. Each part
     * is kept only if it is not older than the stored one.
     */
    public void remoteState(String deviceId, JSONObject data, long messageAt) throws JSONException {
        synchronized (LOCK) {
            // Reports from any other model than FirmwarePackage.MODEL are ignored as a whole.
            if (!FirmwarePackage.MODEL.equals(data.optString("model"))) return;
            long now = System.currentTimeMillis();
            // Rejects a missing or zero timestamp and any timestamp more than 300,000 ms, or five
            // minutes, ahead of the local clock.
            if (messageAt <= 0 || messageAt > now + 300000) return;
            JSONObject root = root();
            JSONObject device = device(root, deviceId);
            JSONObject old = device.optJSONObject("temperature");
            String phone = device.getJSONObject("config").optString("phone");
            // Equal timestamps overwrite. Only finite readings from -40 to 85 are stored, together
            // with the configured phone.
            if (old == null || old.optLong("smsAt") <= messageAt) {
                double value = data.optDouble("temperature", Double.NaN);
                if (data.optBoolean("temperatureValid") && Double.isFinite(value) && value >= -40 && value <= 85)
                    device.put("temperature", new JSONObject().put("value", value).put("smsAt", messageAt).put("receivedAt", System.currentTimeMillis()).put("phone", phone));
            }
            int currentControlState = data.optInt("controlState", -1);
            // powerAuto, or a control state of 3, 5 or 6, counts as an active thermostat.
            // Otherwise the thermostat effect is set to null.
            boolean thermostatActive = data.optBoolean("powerAuto") || currentControlState == 3 || currentControlState == 5 || currentControlState == 6;
            double setpoint = data.optDouble("setpoint", -100);
            double hysteresis = data.optDouble("hysteresis", -100);
            // Out-of-range setpoint or hysteresis, including the -100 default for a missing value,
            // leaves the thermostat effect untouched.
            if (setpoint >= 5 && setpoint <= 35 && hysteresis >= 1 && hysteresis <= 10)
                replyEffect(device, "thermostat", thermostatActive ? new JSONObject().put("temperature", setpoint).put("hysteresis", hysteresis)
                        .put("power", data.optBoolean("powerAuto")).put("steps", data.optInt("powerSteps"))
                        .put("autoStop", data.optBoolean("thermostatStopEnabled", true)) : JSONObject.NULL, messageAt);
            JSONObject previousInfo = device.optJSONObject("remoteInfo");
            // remoteInfo is replaced as a whole. Optional fields that this report lacks are
            // therefore dropped, not carried over from the previous info.
            if (previousInfo == null || previousInfo.optLong("at") <= messageAt) {
                JSONObject remoteInfo = new JSONObject().put("version", data.optString("version"))
                        .put("heaterType", TransportRules.heater(data.optInt("heaterType", -1)))
                        .put("ecoMode", data.optInt("ecoMode", 0)).put("at", messageAt)
                        .put("sensorHold", data.optBoolean("sensorHold"))
                        .put("commandVersion", data.optInt("commandVersion"));
                // The network preference is kept only for version 1 with a value of wifi or lte.
                if (data.optInt("networkPreferenceVersion") == 1 && Arrays.asList("wifi", "lte").contains(data.optString("networkPreference")))
                    remoteInfo.put("networkPreferenceVersion", 1).put("networkPreference", data.optString("networkPreference"));
                if (data.has("thermostatStopVersion")) remoteInfo.put("thermostatStopVersion", data.optInt("thermostatStopVersion"))
                        .put("thermostatStopEnabled", data.optBoolean("thermostatStopEnabled", true));
                if (data.has("thermostatHysteresisVersion")) remoteInfo.put("thermostatHysteresisVersion", data.optInt("thermostatHysteresisVersion"))
                        .put("thermostatHysteresis", data.optDouble("thermostatHysteresis", 2.0));
                if (data.has("powerRegulationVersion")) remoteInfo.put("powerRegulationVersion", data.optInt("powerRegulationVersion"))
                        .put("powerSteps", data.optInt("powerSteps"));
                if (data.has("signal")) remoteInfo.put("signal", data.optInt("signal"));
                if (data.has("alarmRecipient")) remoteInfo.put("alarmRecipient", data.optString("alarmRecipient"));
                device.put("remoteInfo", remoteInfo);
            }
            // Needs exactly five entries. Each entry that is "0" or a plus sign followed by 8 to
            // 15 digits, with no leading zero, is applied to its slot. Other entries are skipped
            // one by one.
            JSONArray admins = data.optJSONArray("admins");
            if (admins != null && admins.length() == 5) {
                for (int i = 0; i < 5; i++) {
                    String value = admins.optString(i);
                    if (value.equals("0") || value.matches("\\+[1-9][0-9]{7,14}")) adminReply(device, i + 1, value, messageAt);
                }
                // adminsAt only moves forward.
                if (messageAt >= device.getJSONObject("module").optLong("adminsAt")) device.getJSONObject("module").put("adminsAt", messageAt);
            }
            // An empty recipient clears the alarm effect to null. Otherwise the alarm temperature
            // and recipient are stored.
            if (data.has("alarmRecipient")) {
                String recipient = data.optString("alarmRecipient");
                replyEffect(device, "alarm", recipient.isEmpty() ? JSONObject.NULL : new JSONObject()
                        .put("temperature", data.optInt("alarmTemperature")).put("recipient", recipient), messageAt);
            }
            // Commits once for the whole report, even when only some parts were accepted.
            commit(root);
        }
    }

    /**
     * Builds the view for the UI. Devices are expired one by one first, each writing itself back
     * if it changed. read() then re-reads the root so the result includes those changes.
     */
    public JSONObject snapshot() throws JSONException {
        synchronized (LOCK) {
            JSONArray source = devices();
            JSONArray result = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject device = source.getJSONObject(i);
                // expire() writes the device into a newly read root. The copy in source is only
                // used for building this list.
                expire(device);
                result.put(new JSONObject().put("id", device.getString("id")).put("state", device)
                        .put("module", device.getJSONObject("module")).put("controls", device.getJSONObject("controls"))
                        .put("drafts", device.getJSONObject("drafts")));
            }
            JSONObject value = read();
            // busy reflects only the active device's pending commands.
            value.put("busy", hasPending(value)).put("activeDeviceId", value.getString("id")).put("devices", result)
                    .put("followExplained", root().optBoolean("followExplained"));
            return value;
        }
    }

    /**
     * Returns the devices array of a newly parsed root, detached from storage.
     */
    public JSONArray devices() throws JSONException { synchronized (LOCK) { return root().getJSONArray("devices"); } }

    /**
     * Replaces the stored device that has the same id with the given object as a whole. Any stored
     * change made after the caller read that device is lost, which is why callers hold LOCK across
     * the read and the write.
     */
    public void write(JSONObject device) throws JSONException {
        synchronized (LOCK) {
            JSONObject root = root();
            JSONArray devices = root.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) if (devices.getJSONObject(i).getString("id").equals(device.getString("id"))) {
                devices.put(i, device);
                commit(root);
                return;
            }
            // Writing a device whose id is no longer stored fails instead of adding it.
            throw new IllegalStateException("Kunde inte hitta enheten att spara.");
        }
    }

    /**
     * device() throws if the id is unknown, so an invalid selection is never committed.
     */
    public void select(String deviceId) throws JSONException {
        synchronized (LOCK) {
            JSONObject root = root();
            device(root, deviceId);
            root.put("activeDeviceId", deviceId);
            commit(root);
        }
    }

    /**
     * Validates and normalizes a config input. fallback supplies relay names the input leaves out.
     */
    private JSONObject config(JSONObject input, JSONObject fallback) throws JSONException {
        String name = input.getString("name").trim();
        String phone = input.getString("phone").trim();
        int simId = input.getInt("simId");
        // The length is checked after trimming, so a name of only spaces counts as empty and
        // fails.
        if (name.isEmpty() || name.length() > 40) throw new IllegalArgumentException("Namnet ska ha 1–40 tecken.");
        if (simId < -1) throw new IllegalArgumentException("Ogiltigt SIM-kort.");
        // An empty phone stays "". Any other phone goes through CommandRules.normalizePhone, as
        // the heater type goes through CommandRules.heaterType.
        JSONObject result = new JSONObject().put("name", name).put("phone", phone.isEmpty() ? "" : CommandRules.normalizePhone(phone))
                .put("simId", simId).put("heaterType", CommandRules.heaterType(input.getString("heaterType")));
        for (int relay = 1; relay <= 2; relay++) {
            String key = "relay" + relay + "Name";
            // A relay name comes from the input, then the existing config, then the default "Relä
            // N". A blank result falls back to the default, and more than 32 characters throws.
            String relayName = input.optString(key, fallback.optString(key, "Relä "+relay)).trim();
            if (relayName.isEmpty()) relayName = "Relä "+relay;
            if (relayName.length() > 32) throw new IllegalArgumentException("Relänamn får ha högst 32 tecken.");
            result.put(key, relayName);
        }
        return result;
    }

    /**
     * Rejects a phone that another device already uses, compared after normalization. exceptId
     * excludes the device being edited.
     */
    private void uniquePhone(JSONObject root, String phone, String exceptId) throws JSONException {
        // Devices without a phone are never treated as duplicates.
        if (phone.isEmpty()) return;
        JSONArray devices = root.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (!device.getString("id").equals(exceptId) && device.getJSONObject("config").getString("phone").equals(phone))
                throw new IllegalArgumentException("Denna Arctic Link är redan tillagd.");
        }
    }

    /**
     * Adds a new device with a fresh UUID and template state, marks onboarding as done and makes
     * it the active device.
     */
    public void addDevice(JSONObject input) throws JSONException {
        synchronized (LOCK) {
            JSONObject root = root();
            JSONObject device = fresh();
            JSONObject config = config(input, device.getJSONObject("config"));
            // Unlike configure(), a new device must have a phone number.
            if (config.getString("phone").isEmpty()) throw new IllegalArgumentException("Ange numret till din Arctic Link.");
            // "" as exceptId matches no device, because device ids are UUID strings.
            uniquePhone(root, config.getString("phone"), "");
            device.put("config", config).put("onboardingDone", true);
            root.getJSONArray("devices").put(device);
            root.put("activeDeviceId", device.getString("id"));
            commit(root);
        }
    }

    /**
     * Changes the active device's config. A changed phone number resets the device's data and
     * gives it a new id.
     */
    public void configure(JSONObject input) throws JSONException {
        synchronized (LOCK) {
            // Expires stale sending commands and timers first, so a command that can no longer
            // complete does not block the pending check.
            expire(read());
            JSONObject root = root();
            JSONObject device = device(root, root.getString("activeDeviceId"));
            // Config changes are refused while any command is still pending.
            if (hasPending(device)) throw new IllegalStateException("Vänta tills pågående SMS har skickats.");
            JSONObject old = device.getJSONObject("config");
            JSONObject config = config(input, old);
            uniquePhone(root(), config.getString("phone"), device.getString("id"));
            // A new phone number is treated as a different device. History, inbox, temperature,
            // admin module, UI state and effects are reset, relay and timer data and remoteInfo
            // are removed, and the device gets a new id. Calls that use the old id then fail in
            // device().
            if (!old.getString("phone").equals(config.getString("phone"))) {
                JSONObject fresh = fresh();
                for (String key : new String[]{"temperature", "history", "inbox", "module", "controls", "drafts", "effects"}) device.put(key, fresh.get(key));
                for (String key : new String[]{"thermostat", "alarm", "timer", "relayModes", "relays"}) device.remove(key);
                device.put("id", fresh.getString("id"));
                root.put("activeDeviceId", device.getString("id"));
                device.remove("remoteInfo");
            }
            device.put("config", config);
            // onboardingDone changes only when the input has that key.
            if (input.has("onboardingDone")) device.put("onboardingDone", input.getBoolean("onboardingDone"));
            commit(root);
        }
    }

    /**
     * Replaces controls and drafts as a whole when they are present. Other device fields are
     * untouched.
     */
    public void saveUi(JSONObject input) throws JSONException {
        synchronized (LOCK) {
            JSONObject root = root();
            JSONObject device = device(root, input.getString("deviceId"));
            for (String key : new String[]{"controls", "drafts"}) if (input.has(key)) device.put(key, input.getJSONObject(key));
            commit(root);
        }
    }

    /**
     * Renames the person in one admin slot of the active device.
     */
    public void adminName(JSONObject input) throws JSONException {
        synchronized (LOCK) {
            JSONObject snapshot = read();
            JSONObject module = snapshot.getJSONObject("module");
            int slot = input.getInt("slot");
            String name = input.getString("name").trim();
            if (slot < 1 || slot > 5 || name.length() > 40) throw new IllegalArgumentException("Kontrollera administratörens namn.");
            JSONArray admins = module.getJSONArray("admins");
            // The phone the caller saw must still be in the slot. This stops a name from landing
            // on a number that changed after the caller read it.
            if (!admins.optString(slot - 1).equals(input.getString("phone")))
                throw new IllegalArgumentException("Numret har ändrats. Öppna personen igen.");
            // Slot 1..5 maps to array index 0..4.
            module.getJSONArray("adminNames").put(slot - 1, name);
            write(snapshot);
        }
    }

    /**
     * True when CommandRules.pending reports any command in the history as pending at the current
     * time. The history must not be null, and each command needs status and at.
     */
    public static boolean hasPending(JSONObject device) throws JSONException {
        JSONArray history = device.getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject command = history.getJSONObject(i);
            if (CommandRules.pending(command.getString("status"), command.getLong("at"), System.currentTimeMillis())) return true;
        }
        return false;
    }

    /**
     * Changes the given object in place and writes it back only when something changed.
     */
    public void expire(JSONObject device) throws JSONException {
        JSONArray history = device.getJSONArray("history");
        boolean changed = false;
        for (int i = 0; i < history.length(); i++) {
            JSONObject command = history.getJSONObject(i);
            // A sending command that CommandRules.pending no longer reports as pending becomes
            // unknown. It is not sent again.
            if ("sending".equals(command.getString("status")) && !CommandRules.pending("sending", command.getLong("at"), System.currentTimeMillis())) {
                command.put("status", "unknown").put("detail", "Sändningen är inte bekräftad. Ingen automatisk omsändning görs.");
                changed = true;
            }
        }
        JSONObject timer = device.optJSONObject("timer");
        // A timer without expiresAt counts as never expiring because of the Long.MAX_VALUE
        // default. An expired timer is set to JSON null.
        if (timer != null && timer.optLong("expiresAt", Long.MAX_VALUE) <= System.currentTimeMillis()) {
            device.put("timer", JSONObject.NULL);
            changed = true;
        }
        if (changed) write(device);
    }

    /**
     * Records a message handed to an external SMS app with status external. No effect is applied
     * and no timestamp ordering is enforced.
     */
    public JSONObject smsDraft(JSONObject device, String action, JSONObject args, String body) throws JSONException {
        JSONObject config = device.getJSONObject("config");
        long at = System.currentTimeMillis();
        JSONArray history = device.getJSONArray("history");
        JSONObject command = new JSONObject().put("id", UUID.randomUUID().toString()).put("at", at)
                .put("action", action).put("args", args).put("body", body).put("phone", config.getString("phone"))
                .put("heaterType", config.getString("heaterType")).put("transport", "sms").put("status", "external")
                .put("detail", "Öppnat i SMS-appen. Tryck på Skicka där. Sändning och svar visas inte i Arctic Link-appen.");
        // The new command goes first and at most 199 older entries follow, so the history holds at
        // most 200 entries.
        JSONArray newHistory = new JSONArray().put(command);
        for (int i = 0; i < Math.min(history.length(), 199); i++) newHistory.put(history.get(i));
        device.put("history", newHistory);
        write(device);
        return command;
    }

    /**
     * Records an outgoing command with status sending and writes the device.
     */
    public JSONObject add(JSONObject device, String action, JSONObject args, String body, int simId) throws JSONException {
        // Throws before anything is recorded if a relay on, off or follow targets an unconfigured
        // relay.
        requireRelayConfiguration(device, action, args);
        JSONObject config = device.getJSONObject("config");
        long at = System.currentTimeMillis();
        JSONArray history = device.getJSONArray("history");
        // Keeps at strictly after the newest entry, so the newest-first order and per-command
        // times stay unique. Example: now 1,000 with the newest at 1,000 gives at 1,001.
        if (history.length() > 0) at = Math.max(at, history.getJSONObject(0).getLong("at") + 1);
        JSONObject command = new JSONObject().put("id", UUID.randomUUID().toString()).put("at", at)
                .put("action", action).put("args", args).put("body", body).put("phone", config.getString("phone"))
                .put("heaterType", config.getString("heaterType")).put("simId", simId).put("status", "sending")
                .put("detail", "Skickar via telefonens SIM-kort…");
        // Records the relay duration that applies: the new seconds for relay_time, or the relay's
        // stored seconds for other relay actions. relay() may create a default slot on the device
        // here.
        if (action.startsWith("relay_")) {
            int seconds = action.equals("relay_time") ? args.getInt("seconds") : relay(device, args.getInt("relay")).optInt("seconds");
            if (seconds > 0) command.put("relaySeconds", seconds);
        }
        // Same 200-entry cap as smsDraft.
        JSONArray newHistory = new JSONArray().put(command);
        for (int i = 0; i < Math.min(history.length(), 199); i++) newHistory.put(history.get(i));
        device.put("history", newHistory);
        write(device);
        return command;
    }

    /**
     * Maps an action to the effect slot it changes. Examples: relay_on with relay 2 gives
     * "relay2", admin_set with slot 3 gives "admin3". It returns null for actions without a
     * tracked effect.
     */
    private static String effectKey(String action, JSONObject args) {
        // Every auto_ action, power_auto_set and the six step commands share the thermostat slot.
        if (action.startsWith("auto_") || action.equals("power_auto_set") || Arrays.asList("stop", "start", "increase", "decrease", "increase5", "decrease5").contains(action))
            return "thermostat";
        if (action.startsWith("alarm_")) return "alarm";
        if (action.startsWith("timer_")) return "timer";
        if (action.equals("relay_on") || action.equals("relay_off") || action.equals("relay_follow") || action.equals("relay_time")) return "relay" + args.optInt("relay");
        if (action.equals("admin_set") || action.equals("admin_remove")) return "admin" + args.optInt("slot");
        return null;
    }

    /**
     * Captures the current value of a slot so applyEffect can restore it on rollback.
     */
    private static Object effectValue(JSONObject device, String key) throws JSONException {
        // "relay" and "admin" are both five characters long, so substring(5) yields the number.
        // Relays return a clone of the slot object.
        if (key.startsWith("relay")) return cloneObject(relay(device, Integer.parseInt(key.substring(5))));
        if (key.startsWith("admin")) {
            int slot = Integer.parseInt(key.substring(5)) - 1;
            JSONObject module = device.getJSONObject("module");
            return new JSONObject().put("phone", module.getJSONArray("admins").optString(slot, "0"))
                    .put("name", module.getJSONArray("adminNames").optString(slot, ""));
        }
        // thermostat, alarm and timer are top-level device fields. A missing one gives null.
        return device.opt(key);
    }

    /**
     * Stores a value into a slot. For relays the new mode is also mirrored into the legacy
     * relayModes map.
     */
    private static void setEffect(JSONObject device, String key, Object value) throws JSONException {
        if (key.startsWith("relay")) {
            int number = Integer.parseInt(key.substring(5));
            // An object is stored as a clone. A string is taken as a mode through relayCommand.
            // Anything else, including JSON null, becomes relay_off.
            JSONObject relay = value instanceof JSONObject ? cloneObject((JSONObject) value)
                    : relayCommand(device, number, value instanceof String ? (String) value : "relay_off", 0, 0);
            device.getJSONObject("relays").put(key.substring(5), relay);
            JSONObject modes = device.optJSONObject("relayModes");
            if (modes == null) {
                modes = new JSONObject();
                device.put("relayModes", modes);
            }
            modes.put(key.substring(5), relay.optString("mode", "relay_off"));
        } else if (key.startsWith("admin")) {
            int slot = Integer.parseInt(key.substring(5)) - 1;
            JSONObject module = device.getJSONObject("module");
            // A non-object value clears the admin slot to phone "0" and an empty name.
            JSONObject admin = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
            module.getJSONArray("admins").put(slot, admin.optString("phone", "0"));
            module.getJSONArray("adminNames").put(slot, admin.optString("name", ""));
        } else device.put(key, value == null ? JSONObject.NULL : value);
    }

    /**
     * Applies a command's effect, or rolls it back when rollback is true.
     */
    private static void applyEffect(JSONObject device, JSONObject command, boolean rollback) throws JSONException {
        String action = command.getString("action");
        String key = effectKey(action, command.getJSONObject("args"));
        if (key == null) return;
        JSONObject effects = device.getJSONObject("effects");
        JSONObject previous = effects.optJSONObject(key);
        long at = command.getLong("at");
        if (rollback) {
            // Rolls back only while this command still owns the effect entry. If a newer command
            // or a reply has taken the slot over, rollback does nothing. Reply entries carry no
            // id, so they never match.
            if (previous != null && command.getString("id").equals(previous.optString("id"))) {
                setEffect(device, key, command.opt("previous"));
                effects.put(key, command.opt("previousEffect"));
            }
            return;
        }
        // Applying is idempotent through the applied flag. A command older than the current effect
        // entry never overwrites it.
        if (command.optBoolean("applied") || (previous != null && previous.optLong("at") > at)) return;
        // Saves the previous value and previous effect entry on the command, which is what
        // rollback restores.
        command.put("previous", effectValue(device, key) == null ? JSONObject.NULL : effectValue(device, key))
                .put("previousEffect", previous == null ? JSONObject.NULL : cloneObject(previous)).put("applied", true);
        JSONObject args = command.getJSONObject("args");
        Object value = JSONObject.NULL;
        // Thermostat actions other than auto_set and power_auto_set leave value as JSON null,
        // which clears the thermostat. The same holds for alarm and timer actions other than their
        // _set forms.
        if (action.equals("auto_set")) value = new JSONObject().put("temperature", args.getInt("temperature"))
                .put("hysteresis", args.getInt("hysteresis"));
        if (action.equals("power_auto_set")) value = new JSONObject().put("temperature", args.getInt("temperature"))
                .put("hysteresis", args.optDouble("hysteresis", 2)).put("power", true)
                .put("steps", args.getInt("steps")).put("autoStop", args.optBoolean("autoStop", true));
        if (action.equals("alarm_set")) value = new JSONObject().put("temperature", args.getInt("temperature"));
        // Example: at 1,000,000 with 2 hours gives expiresAt 1,000,000 + 7,200,000 = 8,200,000.
        if (action.equals("timer_set")) value = new JSONObject().put("hours", args.getInt("hours"))
                .put("expiresAt", at + args.getInt("hours") * 3600000L);
        // The relay deadline starts from updatedAt when present, which is the send or delivery
        // report time. Otherwise it starts from the command's at.
        if (key.startsWith("relay")) value = relayCommand(device, args.getInt("relay"), action, args.optInt("seconds"), command.optLong("updatedAt", at));
        // admin_remove empties the slot. admin_set stores the normalized phone and the optional
        // name.
        if (key.startsWith("admin")) value = new JSONObject().put("phone", action.equals("admin_remove") ? "0" : CommandRules.normalizePhone(args.getString("phone")))
                .put("name", action.equals("admin_remove") ? "" : args.optString("name", ""));
        setEffect(device, key, value);
        // Marks the slot as owned by this command from sent. transportResult relabels the source
        // on acceptance.
        effects.put(key, new JSONObject().put("id", command.getString("id")).put("at", at).put("source", "sent"));
    }

    /**
     * Handles a send or delivery report for a command on any device.
     */
    public void result(String id, boolean pending, boolean sendOk, int code, String detail) throws JSONException {
        synchronized (LOCK) {
            JSONObject root = root();
            JSONArray devices = root.getJSONArray("devices");
            for (int d = 0; d < devices.length(); d++) {
                JSONObject device = devices.getJSONObject(d);
                JSONArray history = device.getJSONArray("history");
                for (int i = 0; i < history.length(); i++) {
                    JSONObject command = history.getJSONObject(i);
                    // Searches every device, because the report carries only the command id.
                    if (!command.getString("id").equals(id)) continue;
                    String old = command.getString("status");
                    // pending true means a delivery report, mapped from code by
                    // CommandRules.deliveryState. Otherwise the send outcome is mapped from the
                    // old status through CommandRules.sentState.
                    String status = pending ? CommandRules.deliveryState(code) : CommandRules.sentState(old, sendOk);
                    // A delivery report never moves a delivered command to another status.
                    if (pending && "delivered".equals(old)) status = old;
                    command.put("status", status).put("updatedAt", System.currentTimeMillis());
                    // The detail is updated only when the status changes, or when the old status
                    // was sending.
                    if (!status.equals(old) || "sending".equals(old)) command.put("detail", detail);
                    // Failure rolls the effect back, and success states apply it. Repeated success
                    // reports do nothing more because of the applied flag.
                    if (status.equals("failed") || status.equals("delivery_failed")) applyEffect(device, command, true);
                    else if (status.equals("sent") || status.equals("delivered") || status.equals("delivery_pending")) applyEffect(device, command, false);
                    commit(root); return;
                }
            }
        }
    }

    /**
     * Stores a value confirmed by the device.
     */
    private static void replyEffect(JSONObject device, String key, Object value, long at) throws JSONException {
        JSONObject effects = device.getJSONObject("effects"), old = effects.optJSONObject(key);
        // Equal timestamps overwrite, older ones are dropped. The entry has no id, so a later
        // failure report for an earlier command cannot roll the value back.
        if (old != null && at < old.optLong("at")) return;
        setEffect(device, key, value);
        effects.put(key, new JSONObject().put("at", at).put("source", "reply"));
    }

    /**
     * Tries the reply formats in a fixed order. The first matching pattern handles the text and
     * returns, so the later patterns never see it.
     */
    private static void parseReply(JSONObject device, String text, long at) throws JSONException {
        text = text.trim();
        Matcher admins = Pattern.compile("^ADMIN:\\s*(.*)$", Pattern.CASE_INSENSITIVE).matcher(text);
        if (admins.matches()) {
            // Needs exactly five comma-separated slots. split with -1 keeps empty trailing parts,
            // so a missing slot makes the reply invalid.
            String[] parts = admins.group(1).split(",", -1); if (parts.length != 5) return;
            String[] normalized = new String[5];
            // One phone that cannot be normalized drops the whole list, so no slot is
            // half-updated.
            try { for (int i = 0; i < 5; i++) normalized[i] = parts[i].trim().equals("0") ? "0" : CommandRules.normalizePhone(parts[i]); }
            catch (IllegalArgumentException ignored) { return; }
            for (int i = 0; i < 5; i++) adminReply(device, i + 1, normalized[i], at);
            if (at >= device.getJSONObject("module").optLong("adminsAt")) device.getJSONObject("module").put("adminsAt", at);
            return;
        }
        // Single-slot form with a raw plus sign and 8 to 15 digits, or 0. It is stored without
        // normalization.
        Matcher admin = Pattern.compile("^ADMIN([1-5])=(\\+[0-9]{8,15}|0)$").matcher(text);
        if (admin.matches()) {
            adminReply(device, Integer.parseInt(admin.group(1)), admin.group(2), at);
            return;
        }
        // Regulated mode. The heater-type token must equal the configured heater type. A=0 turns
        // autoStop off, and a missing A keeps it on. A missing H means hysteresis 2.
        Matcher regulated = Pattern.compile("^POWER=([0-9]{1,2}) S=([0-9]{1,2}) T=(AIRDROME|VEVOR|VEVOR-BT|VEVOR2|HCALORY|HYDROME)(?: A=([01]))?(?: H=([2-9](?:\\.[05])?|10(?:\\.0)?))?$").matcher(text);
        if (regulated.matches()) {
            int temperature = Integer.parseInt(regulated.group(1)), steps = Integer.parseInt(regulated.group(2));
            // A temperature outside 5..35, steps outside 2..99 or another heater type is ignored,
            // and no other pattern is tried.
            if (temperature >= 5 && temperature <= 35 && steps >= 2 && steps <= 99 &&
                    regulated.group(3).equals(device.getJSONObject("config").optString("heaterType")))
                replyEffect(device, "thermostat", new JSONObject().put("temperature", temperature)
                        .put("hysteresis", regulated.group(5) == null ? 2 : Double.parseDouble(regulated.group(5)))
                        .put("power", true).put("steps", steps).put("autoStop", !"0".equals(regulated.group(4))), at);
            return;
        }
        // Plain thermostat reply: temperature 5..30 with integer hysteresis 1..5. It carries no
        // power or steps fields.
        Matcher thermostat = Pattern.compile("^AUTO=([0-9]{1,2}),?\\s+H=([1-5])$").matcher(text);
        if (thermostat.matches()) {
            int temperature = Integer.parseInt(thermostat.group(1));
            if (temperature >= 5 && temperature <= 30) replyEffect(device, "thermostat", new JSONObject()
                    .put("temperature", temperature).put("hysteresis", Integer.parseInt(thermostat.group(2))), at);
            return;
        }
        // Both forms clear the thermostat.
        if (text.equals("/AUTO") || text.startsWith("HEATER OFF,")) { replyEffect(device, "thermostat", JSONObject.NULL, at); return; }
        // Example: "HEATER TIMER 3h, …" at 0 gives expiresAt 10,800,000. Hours outside 1..99 are
        // ignored.
        Matcher timer = Pattern.compile("^HEATER TIMER ([0-9]{1,2})h,.*$").matcher(text);
        if (timer.matches()) {
            int hours = Integer.parseInt(timer.group(1));
            if (hours >= 1 && hours <= 99) replyEffect(device, "timer", new JSONObject().put("hours", hours)
                    .put("expiresAt", at + hours * 3600000L), at);
            return;
        }
        if (text.equals("/TIMER") || text.equals("No TIMER active")) { replyEffect(device, "timer", JSONObject.NULL, at); return; }
        // Example: "R1 ON 30s" at 5,000 gives mode relay_on, seconds 30 and until 35,000. OFF maps
        // to relay_off and AUTO to relay_follow.
        Matcher relay = Pattern.compile("^R([12]) (ON|OFF|AUTO)(?: ([0-9]{1,3})s)?$").matcher(text);
        if (relay.matches()) {
            int number = Integer.parseInt(relay.group(1));
            String action = relay.group(2).equals("OFF") ? "relay_off" : relay.group(2).equals("AUTO") ? "relay_follow" : "relay_on";
            JSONObject value = cloneObject(relay(device, number));
            // Without an explicit duration the relay's stored seconds are used. An explicit value
            // outside 1..100 drops the reply.
            int seconds = relay.group(3) == null ? value.optInt("seconds") : Integer.parseInt(relay.group(3));
            if (relay.group(3) != null && (seconds < 1 || seconds > 100)) return;
            if (seconds > 0) value.put("seconds", seconds);
            // As in relayCommand, only relay_on with 1..99 seconds gets a deadline. 100 seconds or
            // any other mode leaves until at 0.
            value.put("mode", action).put("until", action.equals("relay_on") && seconds > 0 && seconds < 100 ? seconds * 1000L + at : 0);
            replyEffect(device, "relay" + number, value, at);
            return;
        }
        // Only alarm thresholds from -30 to 30 are stored. Any trailing " to …" text is ignored.
        Matcher alarm = Pattern.compile("^ALARM=(-?[0-9]{1,2})(?: to .*)?$").matcher(text);
        if (alarm.matches()) {
            int temperature = Integer.parseInt(alarm.group(1));
            if (temperature >= -30 && temperature <= 30) replyEffect(device, "alarm", new JSONObject().put("temperature", temperature), at); return;
        }
        // Clears the alarm. Text that matches nothing above changes no effect.
        if (text.equals("/ALARM")) replyEffect(device, "alarm", JSONObject.NULL, at);
    }

    /**
     * Keeps the stored name only when the reported phone equals the one already in that slot. A
     * new number starts with an empty name.
     */
    private static void adminReply(JSONObject device, int slot, String phone, long at) throws JSONException {
        JSONObject module = device.getJSONObject("module");
        JSONArray admins = module.getJSONArray("admins");
        String name = phone.equals(admins.optString(slot - 1, "0")) ? module.getJSONArray("adminNames").optString(slot - 1, "") : "";
        replyEffect(device, "admin" + slot, new JSONObject().put("phone", phone).put("name", name), at);
    }

    /**
     * Stores an incoming SMS in the inbox of the matching device and updates that device's
     * temperature and confirmed values.
     */
    public void receive(String origin, String body, long smsAt) throws JSONException {
        synchronized (LOCK) {
            // An empty body, or one over 4,096 characters, is dropped before any state is read.
            if (body.isEmpty() || body.length() > 4096) return;
            JSONObject root = root();
            JSONArray devices = root.getJSONArray("devices");
            for (int d = 0; d < devices.length(); d++) {
                JSONObject device = devices.getJSONObject(d);
                String phone = device.getJSONObject("config").getString("phone");
                // Only the first device that CommandRules.sameSender matches gets the message.
                // Unmatched senders store nothing.
                if (!CommandRules.sameSender(origin, phone)) continue;
                JSONArray inbox = device.getJSONArray("inbox");
                // The same phone, body and smsAt are treated as a duplicate delivery and skipped
                // without a commit.
                for (int i = 0; i < inbox.length(); i++) {
                    JSONObject item = inbox.getJSONObject(i);
                    if (item.getString("phone").equals(phone) && item.getString("body").equals(body) && item.getLong("smsAt") == smsAt)
                        return;
                }
                long at = System.currentTimeMillis();
                JSONArray updated = new JSONArray().put(new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("phone", phone).put("body", body).put("at", at).put("smsAt", smsAt));
                // The inbox is capped at 200 entries, newest first, like the history.
                for (int i = 0; i < Math.min(inbox.length(), 199); i++) updated.put(inbox.get(i));
                device.put("inbox", updated);
                // The message is always kept in the inbox. Temperature and reply parsing run only
                // for a positive smsAt no more than 300,000 ms ahead of the local clock.
                if (smsAt > 0 && smsAt <= at + 300000) {
                    Double reported = CommandRules.temperature(body);
                    JSONObject previous = device.optJSONObject("temperature");
                    if (reported != null && (previous == null || smsAt >= previous.getLong("smsAt")))
                        device.put("temperature", new JSONObject().put("value", reported).put("smsAt", smsAt).put("receivedAt", at).put("phone", phone));
                    // Parsing uses the SMS timestamp, so replies are ordered by when the device
                    // sent them and not by when they arrived.
                    parseReply(device, body, smsAt);
                }
                // Commits and stops after the first matching device.
                commit(root); return;
            }
        }
    }

    /**
     * Clears history, inbox and temperature of the active device. Config, effects, admin module
     * and UI state are kept.
     */
    public void clearHistory() throws JSONException {
        synchronized (LOCK) {
            JSONObject device = read();
            // Expiry runs first, so stale sending commands become unknown and stop blocking the
            // pending check.
            expire(device);
            if (hasPending(device)) throw new IllegalStateException("Vänta tills pågående SMS har skickats.");
            device.put("history", new JSONArray()).put("inbox", new JSONArray()).put("temperature", JSONObject.NULL);
            write(device);
        }
    }

    public long remotePollInterval(String deviceId, long now) throws JSONException {
        return 15000L;
    }

}
