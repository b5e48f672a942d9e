/*
 * Tests the app update flow end to end and the policy helpers it rests on. The first test drives a
 * PhoneHost through the check, prompted and install messages, scanning pushed statuses until one
 * reports phase "available". The second builds AppUpdates directly over preloaded shared
 * preferences and flips the host's canUpdate answer midway. The third checks AppUpdatePolicy
 * parsing and its due and offer timing rules with fixed numbers.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private static final String URL = "https://polarbridge.example/downloads/Polar-Bridge-1.9.30.apk";
    private static final long DAY = AppUpdatePolicy.DAY_MS;

    /**
     * Builds a catalog entry that parse accepts for application id "se.fensara.next"; each refused
     * case below overwrites exactly one key, so a failure points at that key alone.
     */
    private static JSONObject release() throws Exception {
        return new JSONObject().put("schema", 1).put("applicationId", "se.fensara.next").put("versionCode", 45)
                .put("versionName", "1.9.30").put("downloadUrl", URL).put("sha256", "ab".repeat(32));
    }

    /**
     * Returns true when parse throws any exception. JSONObject.put replaces the existing value, so
     * the rest of the entry stays valid.
     */
    private static boolean refused(String key, Object value) {
        try {
            AppUpdatePolicy.parse(release().put(key, value).toString(), "se.fensara.next");
            return false;
        } catch (Exception expected) {
            return true;
        }
    }

    @Test
    public void checksCatalogPromptsOnceAndOpensDownload() throws Exception {
        PhoneHost phone = new PhoneHost();
        // Drops pushes gathered while the host started, so only pushes caused by the check request
        // are searched.
        phone.pushes.clear();
        assertEquals("checking", phone.ok("appUpdate", new JSONObject().put("action", "check")).getString("phase"));
        JSONObject status = null;
        // Pumps the host in 100 ms steps for up to 30 seconds of wall time, rescanning all pushes
        // each round. If no "available" push arrives, status stays null and the next line fails
        // with a NullPointerException.
        for (long end = System.currentTimeMillis() + 30_000; status == null && System.currentTimeMillis() < end; phone.run(100)) {
            for (JSONObject push : phone.pushes) {
                if (push.getString("push").equals("appUpdate")
                        && push.getJSONObject("value").getString("phase").equals("available")) status = push.getJSONObject("value");
            }
        }
        assertEquals("1.9.30", status.getString("latestVersion"));
        assertTrue(status.getBoolean("prompt"));

        // Acknowledging the prompt for code 45 in phase "available" clears the prompt flag in the
        // answer itself.
        assertFalse(phone.ok("appUpdate", new JSONObject().put("action", "prompted").put("code", 45)
                .put("phase", "available")).getBoolean("prompt"));

        // PhoneHost consumes started activities after each answer, so look while the answer arrives.
        Intent[] opened = new Intent[1];
        // A one-element array lets the lambda store the intent, and only the first started
        // activity seen is kept.
        phone.print(message -> { if (opened[0] == null) opened[0] = shadowOf(phone.activity).peekNextStartedActivity(); });
        phone.ok("appUpdate", new JSONObject().put("action", "install").put("code", 45));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals(URL, opened[0].getDataString());
        phone.close();
    }

    @Test
    public void restartKeepsCheckedReleaseAndInstallRefusesOtherCodes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] free = {true};
        // canUpdate reads free[0], so the test can withdraw permission partway through; pushed
        // status changes are ignored.
        AppUpdates.Host host = new AppUpdates.Host() {
            @Override public boolean canUpdate() { return free[0]; }
            @Override public void changed(JSONObject status) { }
        };
        // Writes the preference keys AppUpdates reads when it is constructed, as if a check had
        // already found release 45 before a restart.
        activity.getSharedPreferences("arctic_app_updates", 0).edit().putInt("availableCode", 45)
                .putString("availableName", "1.9.30").putString("directRelease", release().toString()).apply();
        AppUpdates updates = new AppUpdates(activity, host);
        assertEquals("available", updates.status().getString("phase"));
        assertTrue(updates.status().getBoolean("prompt"));
        // A prompt for another phase or code is ignored.
        updates.prompted(45, "downloaded");
        updates.prompted(46, "available");
        assertTrue(updates.status().getBoolean("prompt"));
        updates.install(45);
        assertEquals(URL, shadowOf(activity).getNextStartedActivity().getDataString());
        // Install takes only the stored code: 46 throws IllegalStateException, while 45 opened the
        // download URL.
        try { updates.install(46); fail(); } catch (IllegalStateException expected) { }
        // Once canUpdate is false, both installing the stored code and a forced check throw
        // IllegalStateException.
        free[0] = false;
        try { updates.install(45); fail(); } catch (IllegalStateException expected) { }
        try { updates.check(true); fail(); } catch (IllegalStateException expected) { }
        updates.close();
    }

    @Test
    public void catalogIsStrictAndChecksAndPromptsAreSpaced() throws Exception {
        AppUpdatePolicy.Release release = AppUpdatePolicy.parse(release().toString(), "se.fensara.next");
        assertEquals(45, release.code);
        // Refusals cover a schema other than 1, another application id, a versionCode that is a
        // string, fractional, zero or too large, a suffixed version name, and an uppercase hash.
        assertTrue(refused("schema", 2));
        assertTrue(refused("applicationId", "se.fensara.app"));
        assertTrue(refused("versionCode", "45"));
        assertTrue(refused("versionCode", 45.5));
        assertTrue(refused("versionCode", 0));
        assertTrue(refused("versionCode", 2_100_000_001L));
        assertTrue(refused("versionName", "1.9.30-beta"));
        assertTrue(refused("sha256", "AB".repeat(32)));
        // The download URL must use https, the same host with no port and no query, and must name
        // the catalog's version.
        assertTrue(refused("downloadUrl", URL.replace("https", "http")));
        assertTrue(refused("downloadUrl", URL.replace("polarbridge.example", "evil.example")));
        assertTrue(refused("downloadUrl", URL.replace(".example/", ".example:8443/")));
        assertTrue(refused("downloadUrl", URL + "?x=1"));
        assertTrue(refused("downloadUrl", URL.replace("1.9.30", "1.9.29")));
        assertTrue(refused("notes", "x".repeat(16_400)));

        // now is ten days, so now minus one day stays positive. A last check 0 is due. Less than a
        // day ago is not due, exactly a day is due, forcing is always due, and a last check in the
        // future is due. With the fourth argument true, the gap is 10,000 ms: 9,999 ms is not due
        // and 10,000 ms is.
        long now = 10 * DAY;
        assertTrue(AppUpdatePolicy.due(false, now, 0, false));
        assertFalse(AppUpdatePolicy.due(false, now, now - DAY + 1, false));
        assertTrue(AppUpdatePolicy.due(false, now, now - DAY, false));
        assertTrue(AppUpdatePolicy.due(true, now, now, false));
        assertTrue(AppUpdatePolicy.due(false, now, now + 1, false));
        assertFalse(AppUpdatePolicy.due(false, now, now - 9_999, true));
        assertTrue(AppUpdatePolicy.due(false, now, now - 10_000, true));

        // The same code is never offered. A newer code is offered when never prompted, and when
        // prompted a day or more ago. It is also offered when the code is newer than the prompted
        // one, when the third argument is true, or when the prompt time lies in the future. A
        // prompt less than a day old holds it back.
        assertFalse(AppUpdatePolicy.offer(45, 45, true, now, 0, 0));
        assertTrue(AppUpdatePolicy.offer(44, 45, false, now, 0, 0));
        assertFalse(AppUpdatePolicy.offer(44, 45, false, now, 45, now - DAY + 1));
        assertTrue(AppUpdatePolicy.offer(44, 45, false, now, 45, now - DAY));
        assertTrue(AppUpdatePolicy.offer(44, 46, false, now, 45, now));
        assertTrue(AppUpdatePolicy.offer(44, 45, true, now, 45, now));
        assertTrue(AppUpdatePolicy.offer(44, 45, false, now, 45, now + 1));
    }
}
