/*
 * Sends heater commands as single text messages through the device's SMS service, and builds the
 * state snapshot with an added environment block of permission, SIM and timing information. Both
 * public entry points run under Store.LOCK, so reading, validating and recording a command in
 * Store never interleaves with another send or snapshot. A send checks the device, then the stored
 * relay configuration, the command body, admin duplicates, the pending and rate limits and the
 * SIM. Only then does it record the entry and dispatch it with two PendingIntents that route the
 * sent and delivery results to SmsResultReceiver.
 */
package se.fensara.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SmsBackend {
    private final Context context;
    private final Store store;

    public SmsBackend(Context context) {
        // Holds the application context rather than the caller's, so system services and
        // PendingIntents are not tied to a short-lived component.
        this.context = context.getApplicationContext();
        this.store = new Store(context);
    }

    /**
     * Returns the Store snapshot with an environment object put into it. The SIM list is filled
     * only when READ_PHONE_STATE is granted and otherwise stays an empty array.
     */
    public JSONObject snapshot() throws Exception {
        synchronized (Store.LOCK) {
            JSONObject snapshot = store.snapshot();
            boolean phoneReadable = allowed(Manifest.permission.READ_PHONE_STATE);
            JSONArray sims = new JSONArray();
            if (phoneReadable) {
                SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
                List<SubscriptionInfo> subscriptions = manager.getActiveSubscriptionInfoList();
                // getActiveSubscriptionInfoList can return null when no subscription is active,
                // and the list is then left empty.
                if (subscriptions != null) {
                    for (SubscriptionInfo subscription : subscriptions) {
                        // The slot index is zero-based, so slot 0 is shown as "SIM 1" followed by
                        // the subscription's display name.
                        sims.put(new JSONObject()
                                .put("id", subscription.getSubscriptionId())
                                .put("name", "SIM " + (subscription.getSimSlotIndex() + 1) + " · " + subscription.getDisplayName()));
                    }
                }
            }
            // commandTimings joins three timing reports into one text field. defaultSimId and
            // airplane are read live on each call rather than taken from the store.
            JSONObject environment = new JSONObject()
                    .put("native", true)
                    .put("appVersion", BuildConfig.VERSION_NAME)
                    .put("storeBilling", false)
                    .put("applicationId", BuildConfig.APPLICATION_ID)
                    .put("commandTimings", CommandTimings.report() + "\n" + CloudCalls.report()
                            + "\n\nBluetooth-uppdatering\n" + BulkTimings.report())
                    .put("smsComposer", false)
                    .put("smsPermission", allowed(Manifest.permission.SEND_SMS))
                    .put("phonePermission", phoneReadable)
                    .put("receivePermission", allowed(Manifest.permission.RECEIVE_SMS))
                    .put("telephony", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                    .put("defaultSimId", SubscriptionManager.getDefaultSmsSubscriptionId())
                    .put("airplane", Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1)
                    .put("sims", sims);
            snapshot.put("environment", environment);
            return snapshot;
        }
    }

    private boolean allowed(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Validates and dispatches one command and returns the history entry Store records. Any failed
     * check throws IllegalStateException or IllegalArgumentException with a user-facing message
     * before anything is stored.
     */
    public JSONObject send(String action, JSONObject payload) throws Exception {
        synchronized (Store.LOCK) {
            // The device checks run before the store is read, so a missing permission, missing
            // telephony support or airplane mode fails without touching state.
            if (!allowed(Manifest.permission.SEND_SMS)) {
                throw new IllegalStateException("Tillåt SMS i Inställningar innan du skickar.");
            }
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                throw new IllegalStateException("Den här enheten saknar stöd för SMS.");
            }
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
                throw new IllegalStateException("Stäng av flygplansläget innan du skickar.");
            }
            // Expiry is applied to the freshly read state before any of the checks below read it.
            JSONObject state = store.read();
            store.expire(state);
            Store.requireRelayConfiguration(state, action, payload);
            JSONObject config = state.getJSONObject("config");
            String destination = CommandRules.normalizePhone(config.getString("phone"));
            // Every payload value is converted to its string form, so numbers and booleans reach
            // CommandRules.build as text; for example, slot 2 becomes "2".
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = payload.keys(); keys.hasNext();) {
                String key = keys.next();
                values.put(key, String.valueOf(payload.get(key)));
            }
            // The body is built before the admin checks, so invalid command input fails in
            // CommandRules first.
            String body = CommandRules.build(action, values, config.getString("heaterType"));
            // For admin_set the slot is 1-based. Slot 2 skips admins index 1, and a match with any
            // other of the first five entries rejects the number. A name longer than 40 characters
            // after trimming is also rejected.
            if ("admin_set".equals(action)) {
                int slot = payload.getInt("slot");
                String candidate = CommandRules.normalizePhone(payload.getString("phone"));
                if (payload.optString("name", "").trim().length() > 40) {
                    throw new IllegalArgumentException("Namnet får ha högst 40 tecken.");
                }
                JSONArray admins = state.getJSONObject("module").getJSONArray("admins");
                for (int index = 0; index < 5; index++) {
                    if (index != slot - 1 && candidate.equals(admins.optString(index))) {
                        throw new IllegalArgumentException("Telefonnumret finns redan bland administratörerna.");
                    }
                }
            }
            long now = System.currentTimeMillis();
            // Only one command may be pending at a time, except stop, which may go out while
            // another command is still waiting.
            if (Store.hasPending(state) && !"stop".equals(action)) {
                throw new IllegalStateException("Ett SMS skickas redan. Vänta på resultatet.");
            }
            // Entry 0 of history is compared as the latest one. A command within 300 ms of it is
            // refused, unless it is a stop following a non-stop. For example, a stop 100 ms after
            // an on-command passes, but a stop 100 ms after a stop does not.
            JSONArray history = state.getJSONArray("history");
            if (history.length() > 0) {
                JSONObject last = history.getJSONObject(0);
                if (now - last.getLong("at") < 300L
                        && (!"stop".equals(action) || "stop".equals(last.getString("action")))) {
                    throw new IllegalStateException("Vänta ett ögonblick mellan kommandona.");
                }
            }
            // A configured simId of -1 means using the system default SMS subscription. Any result
            // of -1 or below, or Integer.MAX_VALUE, does not name a concrete subscription and is
            // refused.
            int configuredSim = config.getInt("simId");
            int simId = configuredSim == -1 ? SubscriptionManager.getDefaultSmsSubscriptionId() : configuredSim;
            if (simId <= -1 || simId == Integer.MAX_VALUE) {
                throw new IllegalStateException("Välj ett SIM-kort för SMS i telefonens eller appens inställningar.");
            }
            // Whether the SIM is active can only be checked with READ_PHONE_STATE; without that
            // permission, the chosen id is used unchecked.
            if (allowed(Manifest.permission.READ_PHONE_STATE)) {
                SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
                if (manager.getActiveSubscriptionInfo(simId) == null) {
                    throw new IllegalStateException("Det valda SIM-kortet är inte aktivt. Välj ett nytt under Inställningar.");
                }
            }
            // From API 31 the subscription-bound SmsManager is obtained from the system service,
            // while older versions use the static factory.
            SmsManager sms = Build.VERSION.SDK_INT >= 31
                    ? context.getSystemService(SmsManager.class).createForSubscriptionId(simId)
                    : SmsManager.getSmsManagerForSubscriptionId(simId);
            // A body that divideMessage splits into more than one part is refused, so each command
            // goes out as one single-part message.
            ArrayList<String> parts = sms.divideMessage(body);
            if (parts.size() != 1) {
                throw new IllegalArgumentException("Kommandot måste rymmas i ett enda SMS.");
            }
            // The entry is recorded before dispatch so that its id can be embedded in both
            // callback intents.
            JSONObject entry = store.add(state, action, payload, body, simId);
            String id = entry.getString("id");
            PendingIntent sent = callback(id, "sent", false);
            PendingIntent delivered = callback(id, "delivered", true);
            try {
                sms.sendTextMessage(destination, null, body, sent, delivered);
                return entry;
            } catch (Exception error) {
                // If Android can reject before dispatch, prevent stale receivers
                // from reporting a later result for a command that was not sent.
                sent.cancel();
                delivered.cancel();
                // Records the failure on the stored entry with status -1, choosing the text by
                // whether a SecurityException occurred, and then throws a general message to the
                // caller.
                store.result(id, false, false, -1,
                        error instanceof SecurityException
                                ? "SMS-behörighet saknas eller blockeras av telefonen."
                                : "SMS kunde inte lämnas till telefonen. Kontrollera SIM-kort och täckning.");
                throw new IllegalStateException("SMS kunde inte skickas. Kontrollera SMS-behörighet, täckning och SIM-kort.");
            }
        }
    }

    /**
     * Opens the SMS app with the command prefilled instead of sending it directly. It runs the
     * same body and admin checks as send, but none of the device, pending, rate or SIM checks, and
     * stores the result as a draft.
     */
    @SuppressWarnings("unused")
    private JSONObject compose(String action, JSONObject payload) throws Exception {
        synchronized (Store.LOCK) {
            JSONObject state = store.read();
            JSONObject config = state.getJSONObject("config");
            String destination = CommandRules.normalizePhone(config.getString("phone"));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = payload.keys(); keys.hasNext();) {
                String key = keys.next();
                values.put(key, String.valueOf(payload.get(key)));
            }
            String body = CommandRules.build(action, values, config.getString("heaterType"));
            if ("admin_set".equals(action)) {
                String candidate = CommandRules.normalizePhone(payload.getString("phone"));
                int slot = payload.getInt("slot");
                if (payload.optString("name", "").trim().length() > 40) {
                    throw new IllegalArgumentException("Namnet får ha högst 40 tecken.");
                }
                JSONArray admins = state.getJSONObject("module").getJSONArray("admins");
                for (int index = 0; index < 5; index += 1) {
                    if (index != slot - 1 && candidate.equals(admins.optString(index))) {
                        throw new IllegalArgumentException(
                                "Telefonnumret finns redan bland administratörerna.");
                    }
                }
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the context held here is the application
            // context, not an activity.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", destination, null))
                    .putExtra("sms_body", body)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException error) {
                throw new IllegalStateException("Ingen SMS-app kunde öppnas. Installera eller välj telefonens SMS-app.");
            }
            return store.smsDraft(state, action, payload, body);
        }
    }

    private PendingIntent callback(String id, String event, boolean delivery) {
        Intent intent = new Intent(context, SmsResultReceiver.class)
                .setAction("se.fensara.app.SMS_" + event.toUpperCase(Locale.ROOT))
                .setData(Uri.parse("fensara://sms/" + id + "/" + event));
        // Delivery reports must stay mutable so the system can attach the status PDU.
        int flags = !delivery
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : Build.VERSION.SDK_INT >= 31
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
