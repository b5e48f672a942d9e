/*
 * Tests the test bench log from the bridge down to the merge rules. The first test runs benchRead,
 * benchView and benchExport through PhoneHost against its Link, then checks the PNG and PDF files
 * written to the export folder. The other tests call TestBenchData.merge, TestBenchData.range and
 * TestBenchStore directly. row() and page() build Link log pages, refusal() turns a refused merge
 * into its message, and the fixed NOW makes every stored time exact.
 */
package se.fensara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestBenchTest {
    private static final long NOW = 1_800_000_000_000L;
    private static final String ORDER = "Loggens ordning kunde inte verifieras.";

    /** A Link log row: sequence, seconds since boot, temperature, target, two power steps, power-step count, status. */
    private static JSONArray row(long sequence, long seconds) {
        return new JSONArray(Arrays.asList(sequence, seconds, 2150, 2000, 3, 0, 10, 1));
    }

    /**
     * A page carries version 1, 20 s between rows, the boot it comes from, the Link's seconds
     * since that boot, the cursor after its last row, and the rows.
     */
    private static JSONObject page(long boot, long nowSeconds, long after, JSONArray... rows) throws Exception {
        return new JSONObject().put("version", 1).put("intervalSeconds", 20).put("boot", boot)
                .put("nowSeconds", nowSeconds).put("after", after).put("points", new JSONArray(Arrays.asList(rows)));
    }

    private static String refusal(JSONObject previous, JSONObject page) {
        try {
            TestBenchData.merge(previous, page, NOW);
            return null;
        } catch (Exception expected) {
            return expected.getMessage();
        }
    }

    @Test
    public void readsLogOverBluetoothKeepsItAndExportsPngAndPdf() throws Exception {
        PhoneHost phone = new PhoneHost();
        // Bluetooth connects with the code the Link answers to SMS PAIR.
        phone.ok("connection", new JSONObject().put("action", "bleConnect").put("code", phone.link.pairReply()));
        JSONObject read = phone.ok("benchRead", new JSONObject().put("minutes", 0));
        assertTrue(read.getInt("totalCount") >= 1);
        JSONArray first = read.getJSONArray("points").getJSONArray(0);
        assertEquals(1, first.getLong(8));

        // Kept: without Bluetooth it cannot be read but can still be shown and exported.
        phone.ok("connection", new JSONObject().put("action", "bleDisconnect"));
        assertTrue(phone.call("benchRead", new JSONObject()).getString("error").startsWith("Anslut Bluetooth"));
        JSONObject view = phone.ok("benchView", new JSONObject().put("minutes", 30));
        // A log read moments ago fits wholly inside a 30-minute view.
        assertEquals(read.getInt("totalCount"), view.getJSONArray("points").length());
        // Not every span is accepted: 30 minutes is, but 5 is refused.
        assertEquals("Ogiltigt tidsintervall.", phone.call("benchView", new JSONObject().put("minutes", 5)).getString("error"));

        File png = new File(phone.exports, "testbank.png");
        // Deleting first ensures the bytes read below come from this export.
        png.delete();
        JSONObject saved = phone.ok("benchExport", new JSONObject().put("format", "png").put("minutes", 30));
        assertEquals("content://picker/testbank.png", saved.getString("saved"));
        byte[] bytes = Files.readAllBytes(png.toPath());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The pixel at 400, 300 is not white, so the chart drew something.
        assertNotEquals(Color.WHITE, image.getPixel(400, 300));

        File pdf = new File(phone.exports, "testbank.pdf");
        pdf.delete();
        phone.ok("benchExport", new JSONObject().put("format", "pdf").put("minutes", 30));
        bytes = Files.readAllBytes(pdf.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // The page is one image of 842 by 595 RGB pixels; some of them are not white.
        int start = text.indexOf("stream\n", text.indexOf("/Subtype /Image")) + 7;
        Inflater inflater = new Inflater();
        inflater.setInput(bytes, start, bytes.length - start);
        byte[] pixels = new byte[842 * 595 * 3];
        // Inflating must fill the whole buffer, so the image holds at least 842 × 595 × 3 bytes.
        assertEquals(pixels.length, inflater.inflate(pixels));
        boolean drawn = false;
        for (byte value : pixels) drawn |= value != (byte) 0xFF;
        assertTrue(drawn);
        phone.close();
    }

    @Test
    public void mergeChecksOrderAndCursorsAndJoinsBoots() throws Exception {
        JSONObject empty = TestBenchData.empty();
        // Rows at 20 and 40 s of a boot the Link reports as 60 s old land at NOW − (60 − 20) s =
        // NOW − 40 000 and NOW − 20 000.
        JSONObject merged = TestBenchData.merge(empty, page(7, 60, 2, row(1, 20), row(2, 40)), NOW);
        JSONArray points = merged.getJSONArray("points");
        // Times come from the page's clock: boot was 60 s before now.
        assertEquals(NOW - 40_000, points.getJSONArray(0).getLong(0));
        assertEquals(NOW - 20_000, points.getJSONArray(1).getLong(0));
        // The first point of a new log gets 0x11 in its seventh field, the same mark a gap or a
        // reboot gives below.
        assertEquals(0x11, points.getJSONArray(0).getInt(6));

        // Any interval other than 20 s is refused with a firmware message.
        assertEquals("Uppdatera Linken till firmware 1.4.5 för testbänken.", refusal(empty, page(7, 60, 2).put("intervalSeconds", 30)));
        // A boot of 0 is a bad cursor, and so is an after of 0x1_0000_0000, one past the 32-bit
        // range.
        assertEquals("Ogiltig loggmarkör.", refusal(empty, page(0, 60, 0)));
        assertEquals("Ogiltig loggmarkör.", refusal(empty, page(7, 60, 0x1_0000_0000L)));
        // after must equal the sequence of the page's last row: 3 against rows that end at 2.
        assertEquals("Loggmarkören stämmer inte.", refusal(empty, page(7, 60, 3, row(1, 20), row(2, 40))));
        // A page with no rows whose after, 1, is behind the stored 2 is refused as a page.
        assertEquals("Ogiltig loggsida.", refusal(merged, page(7, 80, 1)));
        // Order is refused for a skipped sequence (4 after 2), for a row earlier than the stored
        // 40 s (30 s), and for a new log that does not start at sequence 1.
        assertEquals(ORDER, refusal(merged, page(7, 80, 4, row(4, 60))));
        assertEquals(ORDER, refusal(merged, page(7, 80, 3, row(3, 30))));
        assertEquals(ORDER, refusal(empty, page(7, 60, 2, row(2, 20))));
        // A row stamped at 80 s, when the Link reports only 60 s since boot, is refused as a
        // value.
        assertEquals("Ogiltigt loggvärde.", refusal(empty, page(7, 60, 1, row(1, 80))));
        JSONArray hot = row(1, 20);
        // 9000 in the temperature field is out of range, unlike the 2150 that every other row
        // carries.
        hot.put(2, 9000);
        assertEquals("Ogiltig temperatur.", refusal(empty, page(7, 60, 1, hot)));
        // A reported gap lets the first row skip sequences; the row is marked as a break.
        JSONObject gap = TestBenchData.merge(merged, page(7, 120, 5, row(5, 100)).put("gap", true), NOW);
        assertEquals(0x11, gap.getJSONArray("points").getJSONArray(2).getInt(6));
        // Same boot: the first anchor stays even when the Link's clock report drifts.
        JSONObject next = TestBenchData.merge(merged, page(7, 90, 3, row(3, 60)), NOW + 5_000);
        assertEquals(NOW, next.getJSONArray("points").getJSONArray(2).getLong(0));

        // After a reboot the new boot's first row lands 20 s after the last stored point.
        JSONObject rebooted = TestBenchData.merge(merged, page(8, 30, 1, row(1, 0)), NOW);
        JSONArray after = rebooted.getJSONArray("points");
        assertEquals(NOW, after.getJSONArray(2).getLong(0));
        assertEquals(0x11, after.getJSONArray(2).getInt(6));

        // Only the newest MAX points are kept.
        JSONArray full = new JSONArray();
        // A full log holds MAX points whose first field runs from 1 to MAX; merging one more drops
        // the oldest, so the first field left is 2.
        for (int i = 1; i <= TestBenchData.MAX; i++) full.put(new JSONArray(Arrays.asList(i, 0, 0, 0, 0, 50, 1, 7, i)));
        JSONObject kept = TestBenchData.merge(new JSONObject().put("boot", 7).put("after", TestBenchData.MAX)
                .put("anchor", 0).put("points", full), page(7, 300_000, TestBenchData.MAX + 1, row(TestBenchData.MAX + 1, 200_020)), NOW);
        assertEquals(TestBenchData.MAX, kept.getJSONArray("points").length());
        assertEquals(2, kept.getJSONArray("points").getJSONArray(0).getLong(0));
    }

    @Test
    public void rangeCountsBackFromNewestPointAndStoreKeepsGoodData() throws Exception {
        JSONArray points = new JSONArray();
        // Points sit at minutes 0, 359, 360 and 480. A span of 0 returns them all; otherwise the
        // count runs back from 480, so 120 keeps 360 (boundary included) and 480, and 30 keeps
        // only 480.
        for (long minute : new long[]{0, 359, 360, 480}) points.put(new JSONArray().put(minute * 60_000));
        JSONObject state = new JSONObject().put("points", points);
        assertEquals(4, TestBenchData.range(state, 0).length());
        assertEquals(2, TestBenchData.range(state, 120).length());
        assertEquals(1, TestBenchData.range(state, 30).length());
        assertEquals(0, TestBenchData.range(TestBenchData.empty(), 30).length());

        TestBenchStore store = new TestBenchStore(RuntimeEnvironment.getApplication());
        // An id shaped like a path is refused, and an unknown device reads as an empty log.
        try { store.read("../prefs"); fail(); } catch (Exception expected) { }
        assertEquals(0, store.read("dev-1").getJSONArray("points").length());
        store.merge("dev-1", page(7, 60, 2, row(1, 20), row(2, 40)));
        // A refused page leaves the saved log as it was.
        try { store.merge("dev-1", page(7, 80, 4, row(4, 60))); fail(); } catch (Exception expected) { }
        JSONObject saved = store.read("dev-1");
        assertEquals(2, saved.getLong("after"));
        assertEquals(2, saved.getJSONArray("points").length());
    }
}
