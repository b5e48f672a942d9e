/*
 * Tests firmware updates. Bridge "update" actions run against the Link and catalog, and
 * FirmwarePackage checks its manifest and package. FirmwareReceipt gives a verdict after reboot,
 * and FirmwareTransfer and FirmwareRecovery send the image to an in-memory Link. The bridge tests
 * poll the update status until it is no longer busy and compare exact messages and phases. No
 * package here can carry a valid maker signature, so the transfer test builds one through
 * reflection. It then traces the call order, the progress values and the single commit through the
 * in-memory Link's recorded calls.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11 through the bridge against the Link and catalog stand-ins, and the firmware rules. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Must match the model in the manifests and device status, or the model checks refuse them.
     */
    private static final String MODEL = "arctic-link-esp32-v1";
    private PhoneHost phone;

    /**
     * Runs after each test; phone stays null in tests that never create a host.
     */
    @After
    public void close() {
        if (phone != null) phone.close();
    }

    /** Starts an update action and waits until the updater is no longer busy. */
    private JSONObject update(JSONObject options) throws Exception {
        JSONObject status = phone.ok("update", options);
        // Polls updateStatus every 100 ms for at most 60 s.
        long deadline = System.currentTimeMillis() + 60_000;
        while (status.getBoolean("busy")) {
            assertTrue(options + " never finished", System.currentTimeMillis() < deadline);
            phone.run(100);
            status = phone.ok("update", act("updateStatus"));
        }
        return status;
    }

    private static JSONObject act(String action) throws Exception {
        return new JSONObject().put("action", action);
    }

    /**
     * A failing bridge call returns a reply with an "error" field instead of throwing.
     */
    private String error(String method, JSONObject payload) throws Exception {
        return phone.call(method, payload).getString("error");
    }

    /**
     * fail() throws AssertionError, which catch (Exception) does not catch, so a call that
     * succeeds still fails the test.
     */
    private static void fails(String message, Callable<?> call) {
        try {
            call.call();
            fail("no error, expected: " + message);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test
    public void firmwareActionsThroughTheBridge() throws Exception {
        phone = new PhoneHost();
        phone.ok("ready", null);
        assertFalse(update(act("updateStatus")).getBoolean("connected"));
        // Connecting with the PAIR code reads the installed identity, version 1.4.10 and build
        // 1410 from the Link.
        JSONObject status = update(act("updateConnect").put("code", phone.link.pairReply()));
        assertTrue(status.getBoolean("connected"));
        assertEquals(PhoneHost.LINK_NAME, status.getString("identity"));
        assertEquals("1.4.10", status.getString("version"));
        assertEquals(1410, status.getLong("build"));
        // The catalog stand-in publishes no release.
        String none = "Ingen uppdatering har publicerats för denna Arctic Link ännu.";
        assertEquals(none, status.getString("message"));
        status = update(act("updateCheck"));
        assertEquals(none, status.getString("message"));
        assertFalse(status.has("availableVersion"));
        // Downloading with no release ends in phase "error" but keeps the Bluetooth connection.
        status = update(act("updateDownload"));
        assertEquals("error", status.getString("phase"));
        assertEquals("Ingen uppdatering finns tillgänglig.", status.getString("lastError"));
        assertTrue(status.getBoolean("connected"));
        assertEquals("Anslut och hämta en nyare uppdatering först. Aktiva program måste avslutas manuellt.",
                error("update", act("updateInstall").put("confirmed", true)));
        assertEquals("Kontrollera den tillgängliga versionen innan uppdatering.",
                error("update", act("updateStart").put("confirmed", true)));
        assertEquals("Okänd uppdateringsåtgärd.", error("update", act("updateFlash")));

        // Abort and cancel both leave phase "cancelled"; refresh reads the version again and
        // returns to idle.
        status = update(act("updateAbort"));
        assertEquals("cancelled", status.getString("phase"));
        assertEquals("Den ofullständiga överföringen är avbruten. Du kan starta om uppdateringen.", status.getString("message"));
        assertEquals("cancelled", update(act("updateCancel")).getString("phase"));
        status = update(act("updateRefresh"));
        assertEquals("idle", status.getString("phase"));
        assertEquals("Versionen är hämtad från Arctic Link.", status.getString("message"));
        String text = phone.ok("updateDiagnostics", null).getString("text");
        assertTrue(text, text.contains("\nApp: " + BuildConfig.VERSION_NAME + "\nAppvariant: direct\nInstallerad version: 1.4.10\n"));
        assertTrue(text, text.contains("\nSteg: Läser Linkens version och status\nStatus: idle\nBluetooth anslutet: true\n"));
        status = update(act("updateDisconnect"));
        assertFalse(status.getBoolean("connected"));
        assertEquals("Bluetooth är frånkopplat.", status.getString("message"));
    }

    @Test
    public void storedReceiptIsConfirmedAfterRebootWhileOtherWorkWaits() throws Exception {
        phone = new PhoneHost();
        String id = phone.ok("ready", null).getString("id");
        phone.ok("connection", act("bleConnect").put("code", phone.link.pairReply()));
        // Bluetooth mode is set for this device before the stored receipt is checked.
        phone.ok("saveUi", new JSONObject().put("deviceId", id)
                .put("controls", new JSONObject().put("communication-mode", "bluetooth")));
        // An earlier install of 1.4.10 left its receipt; the check after reboot waits 5 s first.
        assertTrue(phone.activity.getSharedPreferences("arctic_update_receipts", Context.MODE_PRIVATE).edit()
                .putString(id, new JSONObject().put("model", MODEL).put("version", "1.4.10").put("build", 1410).toString())
                .commit());
        // The refresh begins verification straight away, so connecting, sending and checking are
        // all refused while it is busy.
        JSONObject status = phone.ok("update", act("updateRefresh"));
        assertTrue(status.getBoolean("busy"));
        assertTrue(status.getBoolean("pendingVerification"));
        assertEquals("Vänta tills uppdateringsåtgärden är klar.",
                error("connection", act("bleConnect")));
        assertEquals("Vänta tills uppdateringsåtgärden är klar. Avbryt överföringen i Uppdatering om det behövs.",
                error("send", act("start").put("deviceId", id).put("transport", "bluetooth")));
        assertEquals("Vänta tills den pågående åtgärden är klar.", error("update", act("updateCheck")));
        // Waits for the restarting phase, in which cancelling is refused, then lets the check
        // finish.
        while (status.getBoolean("busy") && !status.getString("phase").equals("restarting")) {
            phone.run(50);
            status = phone.ok("update", act("updateStatus"));
        }
        assertEquals("Installationen slutförs. Vänta på versionskontrollen.",
                error("update", act("updateCancel")));
        status = update(act("updateStatus"));
        assertEquals("complete", status.getString("phase"));
        assertEquals("Uppdateringen är klar. Version 1.4.10 har bekräftats av Arctic Link.", status.getString("message"));
        assertFalse(status.getBoolean("pendingVerification"));
    }

    private static JSONObject manifest() throws Exception {
        // A well-formed manifest: 64 lower-case hex digits for sha256 and a base64 signature of
        // 256 zero bytes, which is not a valid maker signature.
        return new JSONObject().put("model", MODEL).put("version", "1.5.0").put("build", 1500).put("size", 4096)
                .put("sha256", "ab".repeat(32))
                .put("signature", Base64.getEncoder().encodeToString(new byte[256]));
    }

    @Test
    public void packageChecksKeepTheMakersSignature() throws Exception {
        // Well formed but not signed by the maker: refused.
        fails("Uppdateringens tillverkarsignatur kunde inte verifieras.", () -> FirmwarePackage.verifyManifest(manifest()));
        String other = "Uppdateringen gäller inte denna Arctic Link.";
        // Another model, an extra "channel" field or an upper-case digest all give the "not for
        // this Link" message.
        fails(other, () -> FirmwarePackage.verifyManifest(manifest().put("model", "arctic-link-esp32-v2")));
        fails(other, () -> FirmwarePackage.verifyManifest(manifest().put("channel", "stable")));
        fails(other, () -> FirmwarePackage.verifyManifest(manifest().put("sha256", "AB".repeat(32))));
        String invalid = "Ogiltig versionsinformation.";
        // build must be a positive whole number, not a fraction or string. size 255 and MAX_IMAGE
        // + 1 are out of range.
        fails(invalid, () -> FirmwarePackage.verifyManifest(manifest().put("build", 0)));
        fails(invalid, () -> FirmwarePackage.verifyManifest(manifest().put("build", 1500.5)));
        fails(invalid, () -> FirmwarePackage.verifyManifest(manifest().put("build", "1500")));
        fails(invalid, () -> FirmwarePackage.verifyManifest(manifest().put("size", 255)));
        fails(invalid, () -> FirmwarePackage.verifyManifest(manifest().put("size", FirmwarePackage.MAX_IMAGE + 1)));
        // 516 base64 characters decode to 387 bytes, not the 256 that 344 characters would give.
        fails("Ogiltig signatur.", () -> FirmwarePackage.verifyManifest(manifest().put("signature", "A".repeat(516))));
        // The file size is checked before any parsing.
        fails("Uppdateringsfilen är för stor.", () -> FirmwarePackage.parse(new byte[FirmwarePackage.MAX_FILE + 1]));
        // An empty image is refused as an invalid file; a non-empty one gets as far as the
        // signature check.
        fails("Ogiltig uppdateringsfil.", () -> FirmwarePackage.parse(
                new JSONObject().put("manifest", manifest()).put("image", "").put("notes", "").toString().getBytes()));
        fails("Uppdateringens tillverkarsignatur kunde inte verifieras.", () -> FirmwarePackage.parse(
                new JSONObject().put("manifest", manifest()).put("image", "6QAA").toString().getBytes()));

        String unfit = "Uppdateringen passar inte enheten eller är äldre än installerad version.";
        // checkDevice refuses another model and a lower package build (1500 against installed
        // 1501), and accepts an equal build.
        fails(unfit, () -> { FirmwarePackage.checkDevice(manifest(), new JSONObject().put("model", "x").put("build", 1)); return null; });
        fails(unfit, () -> { FirmwarePackage.checkDevice(manifest(), new JSONObject().put("model", MODEL).put("build", 1501)); return null; });
        FirmwarePackage.checkDevice(manifest(), new JSONObject().put("model", MODEL).put("build", 1500));
    }

    @Test
    public void receiptVerdictNeedsAgreeingEvidence() throws Exception {
        // INSTALLED needs every source to agree on 1.5.0/1500. The slot build may be 1500.0
        // because it is integral, and the slot must be inactive, uncommitted and boot-verified.
        JSONObject receipt = new JSONObject().put("model", MODEL).put("version", "1.5.0").put("build", 1500);
        JSONObject status = new JSONObject().put("model", MODEL).put("version", "1.5.0").put("otaBusy", false);
        JSONObject slot = new JSONObject().put("model", MODEL).put("build", 1500.0).put("active", false)
                .put("committed", false).put("bootVerified", true);
        assertEquals(FirmwareReceipt.Result.INSTALLED, FirmwareReceipt.inspect(receipt, status, slot));
        JSONObject old = new JSONObject(slot.toString()).put("build", 1410);
        JSONObject running = new JSONObject(status.toString()).put("version", "1.4.10");
        // The same pieces at the old 1.4.10/1410 say NOT_INSTALLED.
        assertEquals(FirmwareReceipt.Result.NOT_INSTALLED, FirmwareReceipt.inspect(receipt, running, old));
        // Mixed evidence, an unsettled slot or missing documents keep waiting.
        JSONObject[][] waiting = {
                {receipt, running, slot}, {receipt, status, old}, {receipt, null, slot},
                {receipt, new JSONObject(status.toString()).put("model", "x"), slot},
                {receipt, new JSONObject(running.toString()).put("otaBusy", true), old},
                {receipt, running, new JSONObject(old.toString()).put("active", true)},
                {receipt, running, new JSONObject(old.toString()).put("committed", true)},
                {receipt, running, new JSONObject(old.toString()).put("bootVerified", false)},
                {receipt, running, new JSONObject(old.toString()).put("build", 1410.5)},
                {new JSONObject(receipt.toString()).put("build", "1500"), running, old}};
        // Each row varies one condition from the two clear cases, and every one yields WAITING.
        for (JSONObject[] row : waiting)
            assertEquals(FirmwareReceipt.Result.WAITING, FirmwareReceipt.inspect(row[0], row[1], row[2]));
    }

    /** A Link in memory for the transfer: it takes chunks in order and can fail on request. */
    private static final class Link implements FirmwareRecovery.Session {
        /**
         * Records each RPC method and each chunk as "chunk" plus its length, so the tests can
         * assert the exact order.
         */
        final List<String> calls = new ArrayList<>();
        JSONObject state, status, afterReconnect;
        /**
         * received is the next offset the Link expects. bulk is the radio block size bulkBytes()
         * reports. failChunks is how many chunk calls still throw.
         */
        int received, bulk, failChunks;
        Exception finish;

        Link() throws Exception {
            state = new JSONObject().put("controlIdle", true).put("otaBusy", false);
            status = new JSONObject().put("model", MODEL).put("build", 1410).put("committed", false);
        }

        @Override public JSONObject request(JSONObject body) throws Exception {
            String method = body.getString("method");
            calls.add(method);
            if (method.equals("state")) return state;
            if (method.equals("ota.status")) return status;
            // RPC chunks go through bulkChunk, so they record both "ota.chunk" and the chunk
            // entry; bulk blocks record only the latter.
            if (method.equals("ota.chunk")) return new JSONObject().put("received", bulkChunk(body.getInt("offset"),
                    Base64.getDecoder().decode(body.getString("data"))));
            if (method.equals("ota.finish") && finish != null) throw finish;
            // begin and abort reset the expected offset, so a restart must send from 0.
            if (method.equals("ota.begin") || method.equals("ota.abort")) received = 0;
            return new JSONObject();
        }

        @Override public int bulkBytes() { return bulk; }

        @Override public int bulkChunk(int offset, byte[] data) throws Exception {
            calls.add("chunk" + data.length);
            // Post-decrement: failChunks 1 makes only the first chunk throw.
            if (failChunks-- > 0) throw new Exception("Bluetoothanslutningen bröts.");
            // Only a chunk at the expected offset advances; any other is answered with the
            // unchanged count.
            if (offset == received) received += data.length;
            return received;
        }

        @Override public void reconnect() {
            calls.add("reconnect");
            if (afterReconnect != null) state = afterReconnect;
        }
    }

    private FirmwarePackage firmware;
    private final List<Integer> progress = new ArrayList<>();
    private final List<String> commits = new ArrayList<>();

    private boolean transfer(Link link) throws Exception {
        // A check that never stops the transfer, progress collected in a list, and a commit
        // callback that records each commit.
        return FirmwareTransfer.send(firmware, link, () -> {}, progress::add, () -> commits.add("commit"));
    }

    private boolean recover(Link link, FirmwareTransfer.Check guard) throws Exception {
        return FirmwareRecovery.send(firmware, link, guard, progress::add, () -> commits.add("commit"));
    }

    @Test
    public void transferSendsInOrderCommitsOnceAndRetriesOnlyBeforeCommit() throws Exception {
        // No package can carry the maker's signature here, so the test makes one past parse().
        Constructor<FirmwarePackage> make = FirmwarePackage.class.getDeclaredConstructor(JSONObject.class, byte[].class);
        make.setAccessible(true);
        // 1000 zero bytes with a matching size give two RPC chunks, 720 + 280, with progress 72%
        // then 100%.
        firmware = make.newInstance(manifest().put("size", 1000), new byte[1000]);
        Link link = new Link();
        assertTrue(transfer(link));
        assertEquals(List.of("state", "ota.status", "ota.begin", "ota.chunk", "chunk720", "ota.chunk", "chunk280", "ota.finish"), link.calls);
        assertEquals(List.of(72, 100), progress);
        assertEquals(List.of("commit"), commits);
        // Bulk blocks take the smallest of the Link's, the radio's and 480 bytes, from 128 up.
        Link bulk = new Link(), small = new Link();
        bulk.status.put("bulkVersion", 1).put("bulkBytes", 512);
        small.status.put("bulkVersion", 1).put("bulkBytes", 100);
        bulk.bulk = small.bulk = 244;
        transfer(bulk);
        transfer(small);
        // bulkBytes 512 and radio 244 give 244-byte blocks: 1000 = 4 × 244 + 24. With 100 below
        // 128, the transfer falls back to 720-byte RPC chunks. The sublist starts at 3, after
        // state, ota.status and ota.begin.
        assertEquals(List.of("chunk244", "chunk244", "chunk244", "chunk244", "chunk24"), bulk.calls.subList(3, 8));
        assertEquals("chunk720", small.calls.get(4));
        // A finish that may have run reports "unknown"; one the Link rejected is an error.
        link.finish = new Exception("timeout");
        assertFalse(transfer(link));
        link.finish = new RpcRejectedException("ota.finish", "Firmware signature rejected");
        fails("Firmware signature rejected", () -> transfer(link));
        // A build already installed (1500) is refused. A Link that is not idle is refused before
        // ota.begin.
        Link same = new Link(), busy = new Link();
        same.status.put("build", 1500);
        busy.state.put("controlIdle", false);
        fails("Versionen finns redan på din Arctic Link.", () -> transfer(same));
        fails("Stop controller programs", () -> transfer(busy));
        assertFalse(busy.calls.contains("ota.begin"));

        // A broken transfer is retried once from offset 0 after reconnecting and aborting.
        progress.clear();
        commits.clear();
        Link retried = new Link(), twice = new Link(), controlling = new Link(), cancelled = new Link();
        retried.failChunks = controlling.failChunks = cancelled.failChunks = 1;
        assertTrue(recover(retried, () -> {}));
        // The first chunk fails. Reconnecting, state, ota.status, ota.abort and state come next,
        // and progress restarts at 0, then reaches 72 and 100 with one commit.
        assertEquals(List.of("reconnect", "state", "ota.status", "ota.abort", "state"), retried.calls.subList(5, 10));
        assertEquals(List.of(0, 72, 100), progress);
        assertEquals(List.of("commit"), commits);
        twice.failChunks = 2;
        fails("Bluetoothanslutningen bröts.", () -> recover(twice, () -> {}));
        // A second failure is thrown, since recovery reconnects only once.
        assertEquals(1, twice.calls.stream().filter("reconnect"::equals).count());
        // Never after the commit point, nor when the Link is busy after reconnecting, nor once stopped.
        fails("Firmware signature rejected", () -> recover(link, () -> {}));
        assertFalse(link.calls.contains("reconnect"));
        controlling.afterReconnect = new JSONObject().put("controlIdle", false);
        // The Link is busy after reconnecting, so the original error is thrown and no abort is
        // sent.
        fails("Bluetoothanslutningen bröts.", () -> recover(controlling, () -> {}));
        assertFalse(controlling.calls.contains("ota.abort"));
        // The guard throws once the first chunk has been tried, which stops the transfer without a
        // reconnect.
        fails("Avbruten.", () -> recover(cancelled, () -> { if (cancelled.calls.contains("chunk720")) throw new Exception("Avbruten."); }));
        assertFalse(cancelled.calls.contains("reconnect"));

        TransferTiming timing = new TransferTiming();
        assertEquals(-1, timing.remainingSeconds(60_000, 50));
        timing.start(1_000);
        assertEquals(-1, timing.remainingSeconds(10_999, 50));
        // Same rule as in the diagnostics test: 30 s for 25% leaves three times that, 90 s.
        assertEquals(90, timing.remainingSeconds(31_000, 25));
        assertEquals(-1, timing.remainingSeconds(31_000, 0));
        assertEquals(-1, timing.remainingSeconds(31_000, 100));
    }
}
