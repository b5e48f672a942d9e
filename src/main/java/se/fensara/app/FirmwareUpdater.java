/*
 * Runs firmware update work for one selected device at a time. request checks an action on the
 * caller's thread, resets the shared volatile status fields and hands the work to a single
 * background worker, while snapshot turns those fields into JSON status for the UI. The work can
 * check a release catalog, download and check a package, send it over Bluetooth, then reconnect to
 * confirm the installed build against a receipt kept in shared preferences. The receipt outlives
 * the app process, so a later connect, check or refresh confirms the install instead of offering a
 * new one. Cancellation is cooperative through checkCancelled.
 */
package se.fensara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class FirmwareUpdater {
    static final String CATALOG = "https://firmware-catalog.example/arctic/firmware";
    /**
     * Delay between reconnect attempts in verifyAfterReboot; the two-argument constructor passes
     * Thread::sleep, and the three-argument constructor takes any other implementation.
     */
    interface Pause {
        void sleep(long milliseconds) throws InterruptedException;
    }
    /**
     * A single thread, so submitted actions run in submission order and never overlap; destroy
     * shuts it down with an interrupt.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ArcticBluetooth ble;
    private final SharedPreferences receipts;
    private final Pause pause;
    private final TransferTiming timing = new TransferTiming();
    /**
     * Run when an action starts and again in the worker's finally block, so the second call comes
     * from the worker thread, not the caller's.
     */
    private volatile Runnable workChanged = () -> {};
    /**
     * Device key that phase, message, progress, step and the cached JSON fields describe; snapshot
     * reports defaults for any other key.
     */
    private volatile String localId = "";
    private volatile boolean busy;
    private volatile boolean installing;
    /**
     * Set once the receipt is saved or verification begins; from then on updateCancel is refused
     * and a failure no longer sends ota.abort.
     */
    private volatile boolean finishing;
    /**
     * Read by checkCancelled; set by updateCancel, background and destroy, and cleared when a new
     * action starts.
     */
    private volatile boolean cancelled;
    private volatile boolean destroyed;
    private volatile int progress;
    private volatile String phase = "idle";
    private volatile String message = "Anslut till Arctic Link för att kontrollera uppdateringar.";
    private volatile String step = "idle";
    private volatile String lastError = "";
    private volatile JSONObject deviceState;
    private volatile JSONObject otaState;
    private volatile JSONObject release;
    private volatile FirmwarePackage pack;
    FirmwareUpdater(Context context, ArcticBluetooth bluetooth) { this(context, bluetooth, Thread::sleep); }
    FirmwareUpdater(Context context, ArcticBluetooth bluetooth, Pause pause) {
        ble = bluetooth; receipts = context.getSharedPreferences("arctic_update_receipts", Context.MODE_PRIVATE); this.pause = pause;
    }
    boolean busy() { return busy; }
    boolean installing() { return installing; }
    void onWorkChanged(Runnable callback) { workChanged = callback; }
    /**
     * Fields tied to the running work (phase, progress, step, cached device and release data) are
     * filled only for the selected localId, with defaults for other keys; connection, pairing and
     * pendingVerification, which is simply whether a receipt is stored, are read live for any id.
     */
    synchronized JSONObject snapshot(String id) throws Exception {
        boolean selected = localId.equals(id); boolean connected = ble.connected(id);
        JSONObject data = new JSONObject().put("deviceKey", id).put("busy", busy).put("installing", installing)
            .put("connected", connected).put("paired", ble.paired(id)).put("phase", selected ? phase : "idle")
            .put("message", selected ? message : "Anslut till Arctic Link för att kontrollera uppdateringar.")
            .put("progress", selected ? progress : 0)
            .put("identity", connected ? ble.identity() : "")
            .put("pendingVerification", receipts.contains(id));
        data.put("step", selected ? step : "idle")
            .put("stepLabel", selected ? FirmwareUpdateDiagnostics.step(step) : "")
            .put("lastError", selected ? lastError : "");
        // Remaining time is reported only during a transfer, and left out when the timing helper
        // returns a negative value.
        if (selected && phase.equals("transferring")) {
            long remaining = timing.remainingSeconds(SystemClock.elapsedRealtime(), progress);
            if (remaining >= 0) data.put("remainingSeconds", remaining);
        }
        if (selected && deviceState != null) data.put("version", deviceState.optString("version"))
            .put("controlIdle", deviceState.optBoolean("controlIdle"));
        if (selected && otaState != null) data.put("build", otaState.optLong("build"))
            .put("transferActive", otaState.optBoolean("active"));
        if (selected && release != null) {
            JSONObject manifest = release.getJSONObject("manifest");
            data.put("availableVersion", manifest.getString("version"))
                .put("releaseNotes", release.optString("notes"))
                .put("preview", !"stable".equals(release.optString("channel")))
                .put("size", manifest.getInt("size"));
            // Compares the catalog build with the device's reported build: manifest build 42
            // against device build 41 gives true, 42 against 42 gives false, and with no OTA
            // status it is false.
            boolean newer = otaState != null && manifest.getLong("build") > otaState.getLong("build");
            // canUpdate gates updateStart, which downloads the package itself, so it needs no
            // package or live link but is blocked while a receipt awaits verification; canInstall
            // needs a downloaded package, a live connection and no OTA in progress.
            data.put("newer", newer)
                .put("canDownload", newer && !busy)
                .put("downloaded", pack != null)
                .put("manifestSha", manifest.getString("sha256"))
                .put("canUpdate", newer && !busy && deviceState != null && deviceState.optBoolean("controlIdle")
                    && !receipts.contains(id))
                .put("canInstall", newer && connected && pack != null && !busy
                && deviceState != null && deviceState.optBoolean("controlIdle")
                && !deviceState.optBoolean("otaBusy"));
        }
        return data;
    }
    /**
     * Synchronized so the busy check, state reset and worker submission happen as one step;
     * returns a snapshot right away, before the worker finishes.
     */
    synchronized JSONObject request(String action, String id, JSONObject options) throws Exception {
        if (action.equals("updateStatus")) return snapshot(id);
        if (action.equals("updateCancel")) {
            if (finishing) throw new Exception("Installationen slutförs. Vänta på versionskontrollen.");
            // Only sets the flag; the worker reacts at its next checkCancelled, including the one
            // inside the finish callback.
            cancelled = true; return snapshot(id);
        }
        if (busy) throw new Exception("Vänta tills den pågående åtgärden är klar.");
        if (!Arrays.asList("updateStart", "updateConnect", "updateCheck", "updateDownload",
                "updateInstall", "updateRefresh", "updateAbort", "updateDisconnect").contains(action))
            throw new Exception("Okänd uppdateringsåtgärd.");
        // Switching devices clears every cached state and the downloaded package, so nothing
        // fetched for the previous device can be installed on the new one; the old link is closed
        // unless the new id is already connected.
        if (!localId.equals(id)) {
            if (!ble.connected(id)) ble.disconnect(); localId = id;
            deviceState = null; otaState = null; release = null; pack = null;
        }
        // Both install paths need an explicit confirmed option plus the current snapshot's
        // permission; updateStart also needs the manifest hash the user saw to match the cached
        // one, so a release that changed after display is rejected.
        if (action.equals("updateInstall") && (!options.optBoolean("confirmed") || !snapshot(id).optBoolean("canInstall")))
            throw new Exception("Anslut och hämta en nyare uppdatering först. Aktiva program måste avslutas manuellt.");
        if (action.equals("updateStart") && (!options.optBoolean("confirmed") || !snapshot(id).optBoolean("canUpdate")
            || !snapshot(id).optString("manifestSha").equals(options.optString("manifestSha"))))
            throw new Exception("Kontrollera den tillgängliga versionen innan uppdatering.");
        // State is reset before the work is queued, so the snapshot returned at the end already
        // shows busy and the new phase.
        cancelled = false; busy = true; progress = 0; installing = action.equals("updateInstall") || action.equals("updateStart");
        finishing = false; lastError = "";
        phase = installing ? "transferring" : (action.equals("updateDownload") ? "downloading"
            : (action.equals("updateCheck") ? "checking" : "connecting"));
        message = installing ? "Förbereder uppdateringen…" : "Arbetar…"; workChanged.run();
        worker.execute(() -> {
            try {
                if (action.equals("updateStart")) {
                    step = "bluetooth";
                    ble.connect(id); checkCancelled();
                    step = "device";
                    readDevice();
                    // Fails before downloading if the controller is not idle or an OTA is already
                    // running; friendly matches this English text to pick the user message.
                    if (!deviceState.optBoolean("controlIdle") || deviceState.optBoolean("otaBusy")) {
                        throw new Exception("Stop controller programs");
                    }
                    // The hash is compared again after download because download fetches the
                    // catalog again, which may now list a different release than the one
                    // confirmed.
                    String expected = options.getString("manifestSha"); download();
                    if (!pack.manifest.getString("sha256").equals(expected))
                        throw new Exception("En annan version har publicerats. Kontrollera uppdateringen igen.");
                    // download left progress at 100, so it is reset to 0 for the transfer.
                    checkCancelled(); phase = "transferring"; progress = 0; install(id);
                }
                else if (action.equals("updateConnect")) {
                    step = "bluetooth";
                    message = "Ansluter via Bluetooth…"; String code = options.optString("code").trim();
                    if (code.isEmpty()) ble.connect(id); else ble.pair(id, code);
                    checkCancelled(); step = "device"; readDevice();
                    // A stored receipt means an earlier transfer reached its finish step, so that
                    // install is verified instead of checking the catalog.
                    if (receipts.contains(id)) verifyAfterReboot(id); else checkRelease();
                }
                else if (action.equals("updateCheck")) {
                    step = "bluetooth";
                    ble.connect(id);
                    step = "device";
                    readDevice();
                    if (receipts.contains(id)) verifyAfterReboot(id); else checkRelease();
                }
                else if (action.equals("updateDownload")) download();
                else if (action.equals("updateInstall")) install(id);
                else if (action.equals("updateRefresh")) {
                    step = "bluetooth";
                    ble.connect(id);
                    step = "device";
                    readDevice();
                    if (receipts.contains(id)) verifyAfterReboot(id);
                    // Refresh only re-reads the device; unless verification reached a final phase,
                    // the phase goes back to idle.
                    if (!phase.equals("complete") && !phase.equals("not_installed") && !phase.equals("unverified")) {
                        phase = "idle";
                        message = "Versionen är hämtad från Arctic Link.";
                    }
                }
                else if (action.equals("updateAbort")) {
                    ble.connect(id);
                    // The abort is refused, without sending ota.abort, once the device reports the
                    // transfer committed.
                    JSONObject status = ble.rpc(new JSONObject().put("method", "ota.status"));
                    if (status.optBoolean("committed")) {
                        throw new Exception("Arctic Link slutför installationen. Vänta på omstarten.");
                    }
                    ble.rpc(new JSONObject().put("method", "ota.abort")); readDevice();
                    phase = "cancelled";
                    message = "Den ofullständiga överföringen är avbruten. Du kan starta om uppdateringen.";
                }
                else { ble.disconnect(); phase = "idle"; message = "Bluetooth är frånkopplat."; }
            } catch (Exception error) {
                // A cancel turns any failure into the cancelled phase; otherwise friendly maps the
                // error text, which is also kept as lastError.
                phase = cancelled ? "cancelled" : "error";
                message = cancelled ? "Överföringen avbröts. Återanslut och kontrollera status innan du försöker igen."
                    : friendly(error.getMessage());
                lastError = message;
                // An install that has not reached its finish step tries to abort the transfer on
                // the device; its own failure is ignored so the original error stays reported.
                if (installing && !finishing) try {
                    if (ble.connected(id)) ble.rpc(new JSONObject().put("method", "ota.abort"));
                } catch (Exception ignored) { }
                // Download and check failures keep the link open; all other failed actions drop
                // it.
                if (!action.equals("updateDownload") && !action.equals("updateCheck")) ble.disconnect();
            } finally { busy = false; installing = false; finishing = false; workChanged.run(); }
        });
        return snapshot(id);
    }
    /**
     * Matches substrings of known English device errors and returns Swedish user messages; other
     * text passes through unchanged, and null gets a generic message.
     */
    private static String friendly(String text) {
        if (text == null) return "Åtgärden kunde inte slutföras. Anslut igen.";
        if (text.contains("Stop controller programs") || text.contains("Controller became busy"))
            return "Arctic Link styr eller övervakar fortfarande. Avsluta aktiva program, relätider och temperaturlarm innan uppdatering. Appen stänger inte av värmen automatiskt.";
        if (text.contains("Current boot"))
            return "Arctic Link kontrollerar uppstarten. Vänta 30 sekunder och försök igen.";
        return text.contains("signature") ? "Uppdateringens signatur avvisades av Arctic Link." : text;
    }
    /**
     * Also stops on destroy, and on a thread interrupt such as the one from shutdownNow.
     */
    private void checkCancelled() throws Exception {
        if (cancelled || destroyed || Thread.currentThread().isInterrupted()) throw new Exception("Avbruten.");
    }
    /**
     * Both caches are refreshed before the model check, so they hold the new readings even when
     * the device is rejected.
     */
    private void readDevice() throws Exception {
        deviceState = ble.rpc(new JSONObject().put("method", "state"));
        otaState = ble.rpc(new JSONObject().put("method", "ota.status"));
        if (!FirmwarePackage.MODEL.equals(deviceState.getString("model")))
            throw new Exception("Den anslutna enheten är inte en kompatibel Arctic Link.");
    }
    /**
     * Reads a URL fully into memory. It accepts only HTTPS with no user info and no explicit port,
     * and firmware URLs must also match the allowed host and path pattern; redirects are not
     * followed, so the URL that passed these checks is the one read.
     */
    private byte[] get(String location, int limit, boolean firmware) throws Exception {
        URL url = new URL(location);
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getPort() != -1)
            throw new Exception("Ogiltig uppdateringsadress.");
        if (firmware && (!url.getHost().startsWith("arctic-link-")
            || !url.getHost().endsWith(".s3.eu-west-1.amazonaws.com")
            || !url.getPath().startsWith("/releases/")))
            throw new Exception("Okänd uppdateringsserver.");
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setInstanceFollowRedirects(false); http.setConnectTimeout(15000); http.setReadTimeout(20000);
        http.setRequestProperty("Accept", "application/json");
        try {
            if (http.getResponseCode() != 200) throw new Exception(firmware
                ? "Filen kunde inte hämtas. Kontrollera internet och försök igen."
                : "Uppdateringstjänsten kunde inte nås. Försök igen senare.");
            // The declared length is checked first, but the loop enforces limit as well, since the
            // length can be missing (-1) or too small.
            long expected = http.getContentLengthLong(); if (expected > limit)
                throw new Exception("Uppdateringssvaret är för stort.");
            try (InputStream input = http.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) {
                    checkCancelled();
                    if (output.size() + read > limit) throw new Exception("Uppdateringsfilen är för stor.");
                    output.write(buffer, 0, read);
                    // For example, 300000 of 1200000 bytes gives 25; only firmware downloads with
                    // a known length report progress.
                    if (firmware && expected > 0) progress = (int) (output.size() * 100L / expected);
                }
                return output.toByteArray();
            }
        } finally { http.disconnect(); }
    }
    private void checkRelease() throws Exception {
        step = "catalog";
        phase = "checking"; message = "Söker efter uppdateringar…";
        // The catalog response is capped at 64000 bytes and read as UTF-8.
        JSONObject catalog = new JSONObject(new String(get(CATALOG, 64000, false), StandardCharsets.UTF_8));
        if (catalog.isNull("release")) {
            release = null; pack = null; phase = "idle";
            message = "Ingen uppdatering har publicerats för denna Arctic Link ännu.";
            return;
        }
        JSONObject published = catalog.getJSONObject("release");
        JSONObject manifest = FirmwarePackage.verifyManifest(published.getJSONObject("manifest"));
        // A downloaded package whose hash differs from the newly verified manifest is dropped, so
        // canInstall cannot offer it.
        if (pack != null && !pack.manifest.getString("sha256").equals(manifest.getString("sha256"))) pack = null;
        release = published; phase = "available";
        // Uses the same build comparison as newer in snapshot, so the message and the newer flag
        // agree.
        message = otaState != null && manifest.getLong("build") <= otaState.getLong("build")
            ? "Din Arctic Link har den senaste tillgängliga versionen." : "En uppdatering finns tillgänglig.";
    }
    /**
     * Always checks the catalog first, so the URL and the expected hash come from the current
     * release.
     */
    private void download() throws Exception {
        checkRelease();
        if (release == null) throw new Exception("Ingen uppdatering finns tillgänglig.");
        FirmwarePackage.checkDevice(release.getJSONObject("manifest"), otaState);
        step = "download";
        phase = "downloading"; message = "Hämtar och kontrollerar uppdateringen…";
        FirmwarePackage downloaded = FirmwarePackage.parse(get(release.getString("url"), FirmwarePackage.MAX_FILE, true));
        // The parsed package must carry the catalog manifest's hash; pack is replaced only after
        // this check and a final cancel check.
        if (!downloaded.manifest.getString("sha256").equals(release.getJSONObject("manifest").getString("sha256")))
            throw new Exception("Filen tillhör en annan utgåva. Sök efter uppdateringar igen.");
        checkCancelled();
        pack = downloaded; phase = "ready"; progress = 100;
        message = "Uppdateringen är hämtad och signaturen verifierad. Klar att installera.";
    }
    private void install(String id) throws Exception {
        // Kept in a local so the transfer and the receipt written in the finish callback refer to
        // the same package.
        FirmwarePackage selected = pack;
        message = "Överför uppdateringen. Appen håller skärmen tänd. Låt telefonen ligga nära Arctic Link.";
        // Transfer mode stays on for the whole send and is switched off in the finally block, even
        // on failure.
        timing.start(SystemClock.elapsedRealtime()); ble.transferMode(true);
        try {
            FirmwareRecovery.send(selected, new FirmwareRecovery.Session() {
                public void stage(String value) { step = value; }
                public JSONObject request(JSONObject body) throws Exception { return ble.rpc(body); }
                public int bulkBytes() { return ble.bulkBytes(); }
                public int bulkChunk(int offset, byte[] data) throws Exception { return ble.bulkChunk(offset, data); }
                // Restarting the timing makes the remaining-time estimate count from the restarted
                // transfer.
                public void reconnect() throws Exception {
                    message = "Återansluter och startar om den ofullständiga överföringen…";
                    ble.disconnect(); ble.connect(id); timing.start(SystemClock.elapsedRealtime());
                }
            }, FirmwareUpdater.this::checkCancelled, value -> progress = value, () -> {
                // Holds the object lock so updateCancel cannot slip in between the last cancel
                // check and setting finishing; commit writes synchronously, so a failed save
                // throws and the install counts as failed.
                synchronized (FirmwareUpdater.this) {
                    checkCancelled();
                    if (!receipts.edit().putString(id, selected.manifest.toString()).commit())
                        throw new Exception("Kunde inte spara uppdateringens status på telefonen.");
                    finishing = true; phase = "restarting";
                    message = "Arctic Link kontrollerar uppdateringen och startar om…";
                }
            });
        } finally { ble.transferMode(false); }
        // After a completed send the link is dropped before polling, since the device is expected
        // to restart.
        ble.disconnect(); verifyAfterReboot(id);
    }
    /**
     * Polls at most 12 times, sleeping 5 seconds before each try, within 120 seconds. Each try
     * reconnects, re-reads the device and checks the receipt, and connection errors are kept in
     * lastError. Without a final result it ends in the unverified phase without throwing, keeping
     * the receipt for a later connect, check or refresh.
     */
    private void verifyAfterReboot(String id) throws Exception {
        step = "verify";
        finishing = true; phase = "restarting";
        message = "Återansluter och bekräftar den installerade versionen…";
        long deadline = System.currentTimeMillis() + 120000;
        for (int attempt = 0; attempt < 12; attempt++) {
            if (destroyed || System.currentTimeMillis() >= deadline) break; pause.sleep(5000);
            try {
                ble.connect(id); readDevice();
                if (verifyReceipt(id)) return; ble.disconnect();
            } catch (Exception error) { lastError = friendly(error.getMessage()); ble.disconnect(); }
            // verifyReceipt sets unverified before inspecting, so the phase is put back to
            // restarting while polling goes on.
            phase = "restarting";
        }
        phase = "unverified";
        message = "Den nya versionen kunde inte bekräftas. Försök bekräfta uppdateringen när Linken är tillgänglig. Ingen installation skickas om.";
    }
    /**
     * Returns true only for a final result. INSTALLED and NOT_INSTALLED both remove the receipt
     * and throw if that fails; any other result keeps the receipt and returns false so polling
     * continues, and a missing receipt also returns false.
     */
    private boolean verifyReceipt(String id) throws Exception {
        String value = receipts.getString(id, null);
        if (value == null) return false;
        JSONObject receipt = new JSONObject(value);
        phase = "unverified";
        FirmwareReceipt.Result result = FirmwareReceipt.inspect(receipt, deviceState, otaState);
        if (result == FirmwareReceipt.Result.INSTALLED) {
            if (!receipts.edit().remove(id).commit()) throw new Exception("Kunde inte spara versionskontrollen.");
            phase = "complete";
            message = "Uppdateringen är klar. Version " + receipt.getString("version") + " har bekräftats av Arctic Link.";
            lastError = ""; pack = null; return true;
        } else if (result == FirmwareReceipt.Result.NOT_INSTALLED) {
            if (!receipts.edit().remove(id).commit()) throw new Exception("Kunde inte spara versionskontrollen.");
            // checkRelease overwrites step and phase, so both are set again after it. A failed
            // catalog fetch leaves the result standing, since the receipt is already gone.
            pack = null; try { checkRelease(); } catch (Exception ignored) { } step = "verify";
            phase = "not_installed";
            message = "Uppdateringen installerades inte. Arctic Link kör fortfarande " + deviceState.getString("version") + ". Du kan starta ett nytt försök med Uppdatera.";
            lastError = message;
            return true;
        } else {
            message = "Den nya versionen har ännu inte bekräftats. Installerad version: "
                + deviceState.optString("version") + ".";
            return false;
        }
    }
    /**
     * Going to the background cancels a transfer that has not reached its finish step; with no
     * action running it only drops Bluetooth, and work past the finish step carries on.
     */
    synchronized void background() {
        if (installing && !finishing) cancelled = true; else if (!busy) ble.disconnect();
    }
    /**
     * The flags are set first so checkCancelled and the verify loop stop; with the default pause,
     * the interrupt from shutdownNow ends a sleep with InterruptedException.
     */
    void destroy() { destroyed = true; cancelled = true; ble.destroy(); worker.shutdownNow(); }
}
