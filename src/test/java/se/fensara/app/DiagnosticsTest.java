/*
 * Tests the diagnostics reports: per-command timing traces (CommandTimings), counts of cloud calls
 * by kind (CloudCalls), statistics on Bluetooth bulk blocks (BulkTimings) and the remaining-time
 * estimate (TransferTiming). The first test sends one command over the internet end to end. It
 * pairs over Bluetooth, logs in, claims and cloud-pairs the Link, switches the page to internet
 * mode, then reads the trace from the state report. The reports are static and add up across
 * tests, so assertions compare counts before and after, or look only at the newest trace.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Finds the first "label: N" in the report and parses N; the assertion fails when the label is
     * missing.
     */
    private static long count(String report, String label) {
        Matcher matcher = Pattern.compile(label + ": (\\d+)").matcher(report);
        assertTrue(label, matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    private static String timings(PhoneHost phone) throws Exception {
        return phone.ok("state", null).getJSONObject("environment").getString("commandTimings");
    }

    @Test
    public void stateCarriesCommandCloudAndTransferReports() throws Exception {
        PhoneHost phone = new PhoneHost();
        String id = phone.ok("ready", null).getString("id");
        phone.ok("connection", new JSONObject().put("action", "bleConnect").put("code", phone.link.pairReply()));
        phone.ok("login", null);
        // Login gets 30 s; the later wait for the receipt reuses this deadline plus another 30 s.
        long end = System.currentTimeMillis() + 30_000;
        while (!phone.ok("state", null).getJSONObject("connections").getBoolean("loggedIn") && System.currentTimeMillis() < end) phone.run(100);
        phone.ok("claim", new JSONObject().put("text", phone.link.state.internetReply()));
        phone.ok("connection", new JSONObject().put("action", "cloudPair"));
        phone.ok("saveUi", new JSONObject().put("deviceId", id).put("controls", new JSONObject().put("communication-mode", "internet")));
        // Baseline count, because the counters keep what earlier tests added.
        long posts = count(timings(phone), "Kommando POST");

        // clientPrepareMs 40 appears in the trace as "Appförberedelse: 0,040 s". Times are printed
        // in seconds with a decimal comma and three places.
        String command = phone.ok("send", new JSONObject().put("action", "stop").put("args", new JSONObject())
                .put("deviceId", id).put("transport", "internet").put("clientPrepareMs", 40))
                .getJSONArray("history").getJSONObject(0).getString("id");
        String report = timings(phone);
        // The newest trace is this command's; wait for the Link's receipt.
        while (!report.substring(report.lastIndexOf("Prov ")).contains("· accepted") && System.currentTimeMillis() < end + 30_000) {
            phone.run(200);
            report = timings(phone);
        }
        // Records when the page showed the receipt, which adds the "Till visad kvittens" line.
        phone.ok("receiptShown", new JSONObject().put("commandId", command));
        report = timings(phone);
        String trace = report.substring(report.lastIndexOf("Prov "));
        assertTrue(trace, trace.matches("(?s)Prov \\d · accepted\n.*Appförberedelse: 0,040 s\n.*HTTP-sändning/svar: \\d+,\\d{3} s\n"
                + ".*Till visad kvittens: \\d+,\\d{3} s\n.*Serverkö till Link-kvittens: \\d+,\\d{3} s .*"));
        // Exactly one command POST was made for this send.
        assertEquals(posts + 1, count(report, "Kommando POST"));
        // The command report ends with the bulk-transfer report, separated by a blank line and a
        // heading.
        assertTrue(report.contains("\n\nBluetooth-uppdatering\n" + BulkTimings.report()));
        phone.close();
    }

    @Test
    public void commandTraceKeepsOrderedTimesOnceAndTheNewestSix() throws Exception {
        // Traces t1 to t6 use prepare times of 1 to 6 ms. t7 passes 40 000 and is shown as 30,000
        // s, so the prepare time is capped at 30 s. Android-kö 0,010 s is 1010 - 1000, and Lokal
        // förberedelse 0,020 s is 1030 - 1010.
        for (int i = 1; i <= 6; i++) CommandTimings.begin("t" + i, i, 1000, 1010, 1030);
        CommandTimings.begin("t7", 40_000, 1000, 1010, 1030);
        String before = CommandTimings.report();
        // Seven traces begun, but only the newest six are kept, so t1's 0,001 s line is gone.
        assertEquals(6, before.split("Prov ").length - 1);
        assertFalse(before.contains("Appförberedelse: 0,001 s"));
        assertTrue(before.contains("Appförberedelse: 30,000 s\nAndroid-kö: 0,010 s\nLokal förberedelse: 0,020 s\nHTTP-sändning/svar: väntar"));

        // Refused: before the POST end, another status, a read before the POST or reversed times.
        CommandTimings.receipt("t7", "accepted", 1150, 1210, 1280, 900);
        // Only the first POST end counts: the later 1120 is ignored, as the 0,070 s (1100 - 1030)
        // below shows.
        CommandTimings.posted("t7", 1100);
        CommandTimings.posted("t7", 1120);
        // Counts one status GET before a receipt; a read after the receipt is not counted.
        CommandTimings.statusRead("t7");
        CommandTimings.receipt("t7", "queued", 1150, 1210, 1280, 900);
        CommandTimings.receipt("t7", "accepted", 1090, 1210, 1280, 900);
        CommandTimings.receipt("t7", "accepted", 1150, 1140, 1280, 900);
        CommandTimings.shown("t7", 1360);
        assertTrue(CommandTimings.report().contains("Prov 6 · väntar\nStatus GET-försök före kvittens: 1\n"));
        // Taken once; later reads, receipts and earlier or later shows change nothing.
        CommandTimings.receipt("t7", "accepted", 1150, 1210, 1280, 900);
        CommandTimings.receipt("t7", "rejected", 1160, 1220, 1290, 800);
        CommandTimings.statusRead("t7");
        CommandTimings.readFinished("t7", 1400, 1500);
        CommandTimings.shown("t7", 1270);
        CommandTimings.shown("t7", 1360);
        CommandTimings.shown("t7", 1400);
        String after = CommandTimings.report();
        assertTrue(after.contains("Prov 6 · accepted\nStatus GET-försök före kvittens: 1\n"));
        // Worked chain: 1150 - 1100 = 0,050 s; 1210 - 1150 = 0,060 s; 1280 - 1210 = 0,070 s; shown
        // 1360 - 1280 = 0,080 s. The total is the 30 000 ms cap plus 1360 - 1000, which gives
        // 30,360 s, and the 900 ms server queue is listed apart.
        assertTrue(after, after.endsWith("HTTP-sändning/svar: 0,070 s\nEfter POST till sista statusläsning: 0,050 s\n"
                + "Sista statushämtningen: 0,060 s\nÅterföring och sparande: 0,070 s\nTill visad kvittens: 0,080 s\n"
                + "Totalt från tryckning: 30,360 s\nServerkö till Link-kvittens: 0,900 s (överlappar ovanstående)\n\n"));

        // Follow-up details attach to t6, labelled Prov 5. The last attempt time is rendered as a
        // local date and time, so the pattern accepts any clock reading.
        CommandTimings.followup("t6", new JSONObject().put("phase", "paused").put("commandStatus", "queued")
                .put("automaticReads", 12).put("automaticLimit", 12).put("manualReads", 1).put("manualLimit", 3)
                .put("lastAttemptAt", 1_800_000_000_000L).put("lastAttemptResult", "pågår"));
        // A read still marked as running while nothing is in flight was cut off.
        assertTrue(CommandTimings.report().matches("(?s).*Prov 5 · queued\n.*Uppföljning: pausad · 12/12 automatiska GET, "
                + "1/3 manuella GET\nSenaste statusförsök: 2027-01-15 [0-9:]+ · försöket avbrutet eller appen stängdes\n.*"));
    }

    @Test
    public void cloudCallsBulkBlocksAndTransferEstimate() throws Exception {
        // Baseline, since the counters are static.
        String start = CloudCalls.report();
        CloudCalls.started("GET", "/arctic/devices/d/state");
        CloudCalls.started("GET", "/arctic/devices/d/state?commandId=c1");
        CloudCalls.started("POST", "/arctic/devices/d/commands");
        // Only an upper-case GET on the state path, with or without a query, counts as a status
        // GET, and only a POST on the commands path counts as a command POST. Lower-case "get",
        // GET on commands and POST on state all fall under Övriga.
        CloudCalls.started("get", "/arctic/devices/d/state");
        CloudCalls.started("GET", "/arctic/devices/d/commands");
        CloudCalls.started("POST", "/arctic/devices/d/state");
        String end = CloudCalls.report();
        assertEquals(count(start, "Status GET") + 2, count(end, "Status GET"));
        assertEquals(count(start, "Kommando POST") + 1, count(end, "Kommando POST"));
        assertEquals(count(start, "Övriga") + 3, count(end, "Övriga"));

        BulkTimings.reset();
        assertEquals("Ingen binär överföring har mätts sedan appen startades.", BulkTimings.report());
        // A failed block counts as a failed attempt but adds nothing to the mean, which stays 0,0
        // ms.
        BulkTimings.block(70, 99, false);
        assertTrue(BulkTimings.report().contains("Misslyckade blockförsök: 1\nBlock inklusive kryptering och kvittens, medel: 0,0 ms"));
        BulkTimings.block(100, 10, true);
        // Bytes 100 + 50 = 150. The -5 ms counts as 0, so the mean is (10 + 0) / 2 = 5,0 ms and
        // the longest block is 10 ms.
        BulkTimings.block(50, -5, true);
        assertTrue(BulkTimings.report().contains("Kvitterade block: 2\nÖverförda blockbyte: 150\nMisslyckade blockförsök: 1\n"
                + "Block inklusive kryptering och kvittens, medel: 5,0 ms\nLängsta block: 10 ms"));
        // Reset again so other tests see an empty bulk report.
        BulkTimings.reset();

        TransferTiming timing = new TransferTiming();
        // Returns -1 before start(). It also returns -1 when less than 10 s have passed (10 999 -
        // 1 000 = 9 999 ms) or when progress is 0 or 100.
        assertEquals(-1, timing.remainingSeconds(60_000, 50));
        timing.start(1_000);
        assertEquals(-1, timing.remainingSeconds(10_999, 50));
        // 30 s elapsed at 25% leaves 30 × 75 / 25 = 90 s. At 10 s and 99%, 10 × 1 / 99 ≈ 0.1 s
        // rounds up to 1.
        assertEquals(90, timing.remainingSeconds(31_000, 25));
        assertEquals(1, timing.remainingSeconds(11_000, 99));
        assertEquals(-1, timing.remainingSeconds(31_000, 0));
        assertEquals(-1, timing.remainingSeconds(31_000, 100));
    }
}
