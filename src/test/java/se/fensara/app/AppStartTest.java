/*
 * Robolectric tests of the app's start-up wiring. The first starts the activity through PhoneHost
 * and checks three things: the WebView loads the bundled page, a ready call answers with a state
 * marking a native environment, and the page holds every expected section. The second checks the
 * generated resource ids and their names, the launcher colour, the application theme and icon, and
 * the declared SMS receivers.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.provider.Telephony;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void activityLoadsThePageWithEverySectionAndAnswersTheState() throws Exception {
        PhoneHost phone = new PhoneHost();
        try {
            // The WebView is the content view's first child, because MainActivity passes it to
            // setContentView.
            WebView web = (WebView) ((ViewGroup) phone.activity.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
            JSONObject state = phone.ok("ready", null);
            assertTrue(state.getJSONObject("environment").getBoolean("native"));
            try (InputStream in = phone.activity.getAssets().open("index.html")) {
                String page = new String(in.readAllBytes(), "UTF-8");
                // Each id is checked as an exact opening tag, so adding an attribute to a section
                // tag fails the test. The section name is the assertion message.
                for (String section : "devices commands bluetooth network internet firmware app subscription bench diagnostics".split(" "))
                    assertTrue(section, page.contains("<section id=\"" + section + "\">"));
            }
        } finally {
            // Runs even when an assertion above fails.
            phone.close();
        }
    }

    @Test
    public void resourcesHaveTheIdsOfRAndTheReceiversAreDeclared() throws Exception {
        Resources res = org.robolectric.RuntimeEnvironment.getApplication().getResources();
        String names = "";
        // Each name is followed by a space, which is why the expected string ends with one.
        for (int id : new int[]{R.color.launcher_background, R.drawable.brand_wordmark, R.drawable.ic_launcher,
                R.drawable.ic_launcher_artwork, R.drawable.ic_notification, R.mipmap.ic_launcher,
                R.style.AppTheme, R.style.BaseAppTheme, R.xml.data_extraction_rules})
            names += res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id) + " ";
        assertEquals("color/launcher_background drawable/brand_wordmark drawable/ic_launcher drawable/ic_launcher_artwork "
                + "drawable/ic_notification mipmap/ic_launcher style/AppTheme style/BaseAppTheme xml/data_extraction_rules ", names);
        // getColor returns ARGB, so the leading FF is full opacity.
        assertEquals(0xFF0B3D5C, res.getColor(R.color.launcher_background, null));
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(R.style.AppTheme, pm.getApplicationInfo("se.fensara.next", 0).theme);
        assertEquals(R.mipmap.ic_launcher, pm.getApplicationInfo("se.fensara.next", 0).icon);
        // The first receiver for SMS_RECEIVED must be IncomingSmsReceiver, guarded by
        // BROADCAST_SMS so only the system can deliver to it.
        List<ResolveInfo> sms = pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), 0);
        assertEquals(IncomingSmsReceiver.class.getName(), sms.get(0).activityInfo.name);
        assertEquals(android.Manifest.permission.BROADCAST_SMS, sms.get(0).activityInfo.permission);
        // The result receiver must not be exported to other apps.
        assertFalse(pm.getReceiverInfo(new ComponentName("se.fensara.next", SmsResultReceiver.class.getName()), 0).exported);
    }
}
