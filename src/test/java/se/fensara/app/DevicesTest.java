/*
 * Tests device setup through two routes: bridge calls on a PhoneHost page (`ok` expects success,
 * `call` returns the error reply) and direct calls on a Store. The first test walks one session in
 * order: add, configure, select, save page state, name an admin from a received SMS, then clear
 * history. The second checks that each field is validated, that a Link's phone number can belong
 * to one device only, and that a pending SMS blocks changes. It also checks that changing the
 * phone number turns the device into a new one with empty history.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Built on the Robolectric application context; JUnit creates a new test instance, and so a
     * new Store, for each test method.
     */
    private final Store store = new Store(RuntimeEnvironment.getApplication());

    /**
     * Minimal valid config; simId -1 is accepted, while the second test shows that -2 is refused.
     */
    private static JSONObject config(String name, String phone, String heater) throws Exception {
        return new JSONObject().put("name", name).put("phone", phone).put("simId", -1).put("heaterType", heater);
    }

    /**
     * Returns only the message of the thrown RuntimeException, so the assertions compare the exact
     * text the user would see.
     */
    private static String refused(ThrowingRunnable run) {
        return assertThrows(RuntimeException.class, run).getMessage();
    }

    @Test
    public void addConfigureSelectAndKeepPageSettings() throws Exception {
        PhoneHost phone = new PhoneHost();
        try {
            String cabin = phone.ok("addDevice", config(" Stugan ", "0046 70-123 45 67", "AIRDROME")).getString("id");
            // Configure acts on the active device, which is the one just added, so the returned id
            // is still the cabin's.
            JSONObject state = phone.ok("configure", config("Stuga 2", PhoneHost.LINK_PHONE, "VEVOR")
                    .put("simId", 1).put("relay1Name", "Pump").put("relay2Name", " "));
            assertEquals(cabin, state.getString("id"));
            // The stored config keeps the phone as +46701234567, and the blank relay2Name is
            // replaced by the default label "Relä 2".
            assertEquals("{\"name\":\"Stuga 2\",\"phone\":\"+46701234567\",\"simId\":1,\"heaterType\":\"VEVOR\","
                    + "\"relay1Name\":\"Pump\",\"relay2Name\":\"Relä 2\"}", state.getJSONObject("config").toString());
            // A second device becomes active, so select must switch back to the cabin before the
            // page settings are saved for it.
            phone.ok("addDevice", config("Båten", "+46709999999", "HYDROME"));
            state = phone.ok("select", new JSONObject().put("deviceId", cabin));
            assertEquals(cabin + " Stuga 2", state.getString("activeDeviceId") + " " + state.getJSONObject("config").getString("name"));

            // Drafts and controls are saved per device id and echoed in the returned state.
            state = phone.ok("saveUi", new JSONObject().put("deviceId", cabin).put("drafts", new JSONObject().put("alarm", "5"))
                    .put("controls", new JSONObject().put("communication-mode", "bluetooth")));
            assertEquals("bluetooth 5", state.getJSONObject("controls").getString("communication-mode") + " "
                    + state.getJSONObject("drafts").getString("alarm"));

            // The ADMIN report fills the admin list; slot 1 gets +46701111111 and the other slots
            // get 0.
            phone.receiveSms("ADMIN: +46701111111,0,0,0,0");
            // The payload carries the number the page displayed, so the store can tell whether the
            // slot still holds that number.
            JSONObject name = new JSONObject().put("slot", 1).put("name", " Anna ").put("phone", "+46701111111");
            state = phone.ok("adminName", name);
            // The name belongs to the number the page showed; a changed number is refused.
            assertEquals("Numret har ändrats. Öppna personen igen.", phone.call("adminName", name.put("slot", 2)).getString("error"));
            assertEquals("Anna", state.getJSONObject("module").getJSONArray("adminNames").getString(0));
            assertEquals(1, state.getJSONArray("inbox").length());
            // Clearing history empties the inbox that holds the ADMIN SMS, but the admin list
            // parsed from it stays.
            state = phone.ok("clearHistory", null);
            assertEquals(0, state.getJSONArray("inbox").length());
            assertEquals("+46701111111", state.getJSONObject("module").getJSONArray("admins").getString(0));
            assertTrue(phone.ok("followExplained", null).getBoolean("followExplained"));
        } finally {
            // Closing in finally releases the host even when an assertion fails.
            phone.close();
        }
    }

    @Test
    public void configIsCheckedEachLinkIsAddedOnceAndANewPhoneIsANewLink() throws Exception {
        JSONObject ok = config("A", "+46701234567", "AIRDROME");
        // Each row overwrites one field of a copy of the valid config. The name is rejected when
        // blank or 41 characters long; the phone when blank or lacking the country prefix; the
        // relay name when 33 characters long; and an unknown heater type is rejected too. Copying
        // through toString keeps `ok` valid for later use.
        for (Object[] bad : new Object[][]{{"name", " "}, {"name", "x".repeat(41)}, {"heaterType", "WEBASTO"},
                {"phone", " "}, {"phone", "0701234567"}, {"simId", -2}, {"relay1Name", "r".repeat(33)}})
            assertThrows(bad[0] + "", IllegalArgumentException.class, () -> store.addDevice(new JSONObject(ok.toString()).put((String) bad[0], bad[1])));
        store.addDevice(config("B", "+46709999999", "AIRDROME"));
        store.addDevice(ok);
        String added = "Denna Arctic Link är redan tillagd.";
        // "0046709999999" matches B's number once normalised, so adding C is refused. Moving A's
        // phone to B's number through configure is refused the same way.
        assertEquals(added, refused(() -> store.addDevice(config("C", "0046709999999", "AIRDROME"))));
        assertEquals(added, refused(() -> store.configure(config("A", "+46709999999", "AIRDROME"))));
        assertEquals(3, store.devices().length());

        // read() returns the active device, which is A, the last device added.
        String id = store.read().getString("id");
        store.receive("+46701234567", "ADMIN: +46701111111,0,0,0,0", System.currentTimeMillis());
        // Records a "start" command in history that has not been sent yet; while it is pending,
        // configure and clearHistory are refused.
        store.add(store.read(), "start", new JSONObject(), "ON", 1);
        String pending = "Vänta tills pågående SMS har skickats.";
        assertEquals(pending, refused(() -> store.configure(ok)));
        assertEquals(pending, refused(store::clearHistory));
        // Past 45 s it is unknown and no longer blocks; the same number keeps the device.
        JSONObject device = store.read();
        // Moving the entry's time back 45 000 ms makes it old enough to count as unknown.
        device.getJSONArray("history").getJSONObject(0).put("at", System.currentTimeMillis() - 45_000);
        store.write(device);
        store.configure(config("A2", "+46701234567", "AIRDROME"));
        device = store.read();
        assertEquals(id + " unknown", device.getString("id") + " " + device.getJSONArray("history").getJSONObject(0).getString("status"));

        // A different phone number gives a new id, empty history and inbox, and an admin list
        // reset to "0". SMS from the old number no longer set the temperature.
        store.configure(config("A2", "+46702222222", "AIRDROME"));
        device = store.read();
        assertNotEquals(id, device.getString("id"));
        assertEquals(0, device.getJSONArray("history").length() + device.getJSONArray("inbox").length());
        assertEquals("0", device.getJSONObject("module").getJSONArray("admins").getString(0));
        store.receive("+46701234567", "TEMP=22", System.currentTimeMillis());
        assertTrue(store.read().isNull("temperature"));
    }
}
