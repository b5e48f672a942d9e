/*
 * Posts or withdraws one reminder notification per Link, based on a subscription answer. The end
 * time counts only when the subscription is active, and a reminder is due when that end lies
 * within seven days ahead. The last end notified for each device id is kept in private
 * preferences, so the same end is announced once. When the end is no longer near, a posted
 * reminder is cancelled and its record dropped.
 */
package se.fensara.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Reminds the user, once per Link and end date, that its internet subscription ends soon. */
final class LicenseReminders {
    static final String CHANNEL = "license";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    static final long NEAR_MS = 7L * 24 * 60 * 60 * 1000;

    private LicenseReminders() { }

    static void update(Context context, String deviceId, JSONObject response) {
        JSONObject subscription = response.optJSONObject("subscription");
        // The same rule as the state's "subscribed": active and paid until a future time.
        long end = subscription == null || !subscription.optBoolean("active") ? 0
                : subscription.optLong("paidUntil");
        long now = System.currentTimeMillis();
        // With now at day 0, an end at day 6 is near, an end at day 8 is not yet near, and an end
        // already passed is not near either.
        boolean near = end > now && end - now <= NEAR_MS;
        SharedPreferences posted = context.getSharedPreferences("arctic_license_reminders",
                Context.MODE_PRIVATE);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!near) {
            // Renewed, ended or no subscription: nothing to remind of any more.
            if (posted.contains(deviceId)) {
                // The device id as tag with id 1 matches the notify below, so each Link has one
                // notification slot.
                manager.cancel(deviceId, 1);
                posted.edit().remove(deviceId).commit();
            }
            return;
        }
        // An end already announced is skipped; a renewal to a different end that is still near
        // posts again.
        if (posted.getLong(deviceId, 0) == end) return;
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Internetabonnemang", NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Internetabonnemanget tar snart slut")
                .setContentText("Abonnemanget för " + deviceId + " gäller till "
                        + new SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("sv-SE"))
                        .format(new Date(end)) + ". Förnya det för att styra via internet.")
                .setAutoCancel(true);
        Intent open = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent the notification is posted with no tap action.
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(deviceId, 1, builder.build());
        // The end is recorded only after notify, so an exception before this line leaves the
        // reminder to be tried on the next update.
        posted.edit().putLong(deviceId, end).commit();
    }
}
