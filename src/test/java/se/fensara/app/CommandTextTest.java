/*
 * Checks CommandRules and TransportRules by table: command texts built from an action, string
 * values and a heater type, plus refusals matched by a message fragment. It then covers phone
 * normalization, temperature parsing from replies, delivery states, transport support, heater
 * codes, claim links and login callbacks.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTextTest {
    @Test
    public void commandTextsAndTheirChecks() {
        // action; values; heater type; the text, or after "!" a part of the refusal
        for (String row : new String[]{
                "power_auto_set;temperature=35,steps=2,autoStop=false,hysteresis=3.0;HYDROME;POWER=35 S=2 T=HYDROME A=0 H=3",
                "power_auto_set;hysteresis=2.5,temperature=5,steps=99;VEVOR;POWER=5 S=99 T=VEVOR H=2.5",
                "network_set;preference=wifi;VEVOR;NET=WIFI",
                "auto_set;temperature=007,hysteresis=5;CUSTOM;AUTO=7 H=5", "auto_set;temperature=35;HYDROME;AUTO=35 H=2",
                "timer_set;hours=99,offConfirmed=true;VEVOR;TIMER=99", "alarm_set;temperature=-30;VEVOR;ALARM=-30",
                "relay_time;relay=1,seconds=100;VEVOR;R1=100",
                "admin_set;slot=5,phone=0046(70)123-4567,adminConfirmed=true;VEVOR;ADMIN5=+46701234567",
                "power_auto_set;temperature=20,steps=2;CUSTOM;!Effektreglering stöds inte",
                "power_auto_set;temperature=20,steps=2,autoStop=yes;VEVOR;!avstängande termostat",
                "power_auto_set;temperature=20,steps=2,hysteresis=10.5;VEVOR;!Välj hysteres",
                "power_auto_set;temperature=20;VEVOR;!Ett värde saknas: steps", "network_set;preference=3g;VEVOR;!Välj Wi-Fi",
                "auto_set;temperature=31,hysteresis=2;VEVOR;!mellan 5 och 30.", "auto_set;temperature=36;HYDROME;!mellan 5 och 35.",
                "auto_set;temperature=20;SUNSTER;!AUTO stöds inte",
                "auto_set;temperature=20.5,hysteresis=2;VEVOR;!Ange ett heltal", "timer_set;hours=2,offConfirmed=yes;VEVOR;!OFF-läge",
               
                "admin_set;slot=1,phone=+46701234567;VEVOR;!Bekräfta ändringen", "reboot;;VEVOR;!Kommandot stöds inte",
                "start;;WEBASTO;!Välj en värmartyp"}) {
            // The -1 limit keeps empty fields, so a row like "reboot;;VEVOR;…" still has four
            // parts and an empty values field.
            String[] c = row.split(";", -1);
            Map<String, String> values = new HashMap<>();
            // Empty pairs are skipped, and values cannot contain "=".
            for (String pair : c[1].split(",")) if (!pair.isEmpty()) values.put(pair.split("=")[0], pair.split("=")[1]);
            // Built texts must match exactly. The rows show "007" becoming 7, a default hysteresis
            // of 2, and "0046(70)123-4567" becoming "+46701234567"; a refusal need only contain
            // the text after "!".
            if (!c[3].startsWith("!")) assertEquals(c[3], CommandRules.build(c[0], values, c[2]));
            else assertTrue(row, assertThrows(IllegalArgumentException.class,
                    () -> CommandRules.build(c[0], values, c[2])).getMessage().contains(c[3].substring(1)));
        }
        // All fixed actions share one value map, so keys an action does not use are ignored; the
        // expected text ends with a space from the last append.
        String fixed = "";
        for (String action : ("start stop increase decrease increase5 decrease5 auto_cancel timer_cancel alarm_cancel eco_on eco2 "
                + "eco_off query_admin query_temperature query_signal query_type query_version relay_on relay_off relay_follow learn admin_remove type_set").split(" "))
            fixed += CommandRules.build(action, Map.of("relay", "1", "offConfirmed", "true", "slot", "1", "adminConfirmed", "true"), "SUNSTER") + " ";
        assertEquals("ON OFF + - +5 -5 /AUTO /TIMER /ALARM ECO1 ECO2 /ECO ADMIN TEMP SIGNAL TYPE VERSION R1 /R1 R1* LEARN ADMIN1=0 SUNSTER ", fixed);
    }

    @Test
    public void phonesRepliesCarrierStatesAndTransportRules() throws Exception {
        // Refused: a number without a country code, too few or too many digits, a "+0" prefix, or
        // a letter.
        for (String bad : new String[]{"0701234567", "+1234567", "+1234567890123456", "+0701234567", "+4670x234567"})
            assertThrows(bad, IllegalArgumentException.class, () -> CommandRules.normalizePhone(bad));
        // "0046" and "+46" forms with spaces count as the same sender.
        assertTrue(CommandRules.sameSender("0046701234567", "+46 70 123 45 67"));
        // TEMP= is found on a later line, and -40.00 reads as -40. A prefix, a unit suffix, -41 or
        // values 86 and above give null.
        assertEquals(-40, CommandRules.temperature("Status\nTEMP=-40.00,ON"), 0);
        for (String none : new String[]{"XTEMP=5", "TEMP=5C", "TEMP=86", "TEMP=-41", "TEMP=123"})
            assertNull(none, CommandRules.temperature(none));
        // 31 means delivered and 63 delivery pending.
        assertEquals("delivered delivery_pending", CommandRules.deliveryState(31) + " " + CommandRules.deliveryState(63));
        // "sending" stays pending for under 45,000 ms: 44,999 ms passes and 45,000 ms does not.
        assertTrue(CommandRules.pending("sending", 1000, 45_999));
        assertFalse(CommandRules.pending("sending", 1000, 46_000));
        // A missing communication-mode means sms, and "wifi" is refused.
        assertEquals("sms", TransportRules.mode(new JSONObject().put("controls", new JSONObject())));
        assertThrows(IllegalArgumentException.class, () -> TransportRules.mode(new JSONObject().put("controls",
                new JSONObject().put("communication-mode", "wifi"))));
        assertTrue(TransportRules.supported("internet", "network_set"));
        assertFalse(TransportRules.supported("bluetooth", "network_set"));
        assertFalse(TransportRules.supported("internet", "reboot"));
        // Every action is a query exactly when it starts with "query_", and extended exactly when
        // it is neither basic nor a query.
        for (String action : CommandRules.actions()) {
            boolean basic = action.matches("start|stop|(in|de)crease5?|auto_set|auto_cancel|eco_on|eco2|eco_off");
            assertEquals(action, action.startsWith("query_"), TransportRules.query(action));
            assertEquals(action, !basic && !action.startsWith("query_"), TransportRules.extended(action));
        }
        // alarm_set adds TO= with the normalized recipient, while alarm_cancel ignores it.
        JSONObject alarm = new JSONObject().put("temperature", -5).put("recipient", "0046 70 111 11 11");
        assertEquals("ALARM=-5 TO=+46701111111", TransportRules.remoteCommand("alarm_set", alarm, "AIRDROME"));
        assertEquals("/ALARM", TransportRules.remoteCommand("alarm_cancel", alarm, "AIRDROME"));
        String names = "";
        // Codes 0 to 7 name heater types, and -1 and 8 give empty names.
        for (int code = -1; code <= 8; code++) names += TransportRules.heater(code) + ",";
        assertEquals(",AIRDROME,VEVOR,VEVOR-BT,SUNSTER,HCALORY,VEVOR2,HYDROME,CUSTOM,,", names);

        // The key is 64 characters. claim trims surrounding whitespace but refuses a lowercased
        // device id or text before the link.
        String key = "0123456789abcdef".repeat(4), link = "arcticlink://internet?d=AL-24A1C0FFEE01&k=";
        JSONObject claim = TransportRules.claim(" " + link + key + "\n");
        assertEquals("AL-24A1C0FFEE01 " + key, claim.getString("deviceId") + " " + claim.getString("claim"));
        for (String bad : new String[]{link.toLowerCase() + key, "Svar: " + link + key})
            assertThrows(bad, Exception.class, () -> TransportRules.claim(bad));

        // The code is percent-decoded, so %2E becomes a dot.
        assertEquals("a.b~", TransportRules.callback("fensara://auth?state=s1&code=a%2Eb~", "s1").get("code"));
        // Refused callbacks: wrong path, duplicate code, mismatched or empty state, an error
        // parameter, or a code that decodes to contain a space. Each refusal message starts with
        // the given prefix.
        for (String row : new String[]{"fensara://login?code=c&state=s1;s1;Ogiltig inl", "fensara://auth?code=c&state=s1&code=d;s1;Ogiltigt",
                "fensara://auth?code=c&state=s2;s1;Inloggningen har gått ut", "fensara://auth?code=c&state=;;Inloggningen har gått ut",
                "fensara://auth?error=x&state=s1;s1;Inloggningen avbröts", "fensara://auth?code=a%20b&state=s1;s1;Inloggningskoden saknas"}) {
            String[] c = row.split(";", -1);
            assertTrue(row, assertThrows(Exception.class, () -> TransportRules.callback(c[0], c[1])).getMessage().startsWith(c[2]));
        }
    }
}
