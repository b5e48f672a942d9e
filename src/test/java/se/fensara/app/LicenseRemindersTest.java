/*
 * Checks LicenseReminders.update against the notifications Robolectric records. Each call passes a
 * state answer whose end date is counted in days from now, and the test then counts how many
 * notifications are showing.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LicenseRemindersTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String LINK = "AL-24A1C0FFEE01";

    /** A state answer as the server stand-in gives it. */
    private static JSONObject answer(long paidUntil) throws Exception {
        // The same paidUntil goes into both the subscription and the policy object.
        return new JSONObject().put("deviceId", LINK)
                .put("subscription", new JSONObject().put("active", true).put("paidUntil", paidUntil))
                .put("policy", new JSONObject().put("fastUntil", 0).put("paidUntil", paidUntil));
    }

    @Test
    public void remindsOncePerEndDateAndWithdrawsWhenRenewed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager shown = shadowOf(manager);
        long now = System.currentTimeMillis();

        // Three days ahead posts one reminder on the class's own channel.
        LicenseReminders.update(app, LINK, answer(now + 3 * DAY));
        assertEquals(1, shown.size());
        Notification notification = shown.getAllNotifications().get(0);
        assertEquals(LicenseReminders.CHANNEL, notification.getChannelId());
        assertEquals("Internetabonnemanget tar snart slut",
                shadowOf(notification).getContentTitle().toString());

        // Dismissed by the user: the same answer again does not post it anew.
        manager.cancelAll();
        // Nothing is posted because this end date has already been reminded about.
        LicenseReminders.update(app, LINK, answer(now + 3 * DAY));
        assertEquals(0, shown.size());

        // A new end date reminds again; a renewal far ahead withdraws it.
        LicenseReminders.update(app, LINK, answer(now + 2 * DAY));
        assertEquals(1, shown.size());
        // A year ahead is too far to remind about, so the posted reminder is cancelled.
        LicenseReminders.update(app, LINK, answer(now + 365 * DAY));
        assertEquals(0, shown.size());
    }
}
