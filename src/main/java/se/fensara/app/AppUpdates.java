/*
 * Tracks app update state for a host UI and pushes a JSON status snapshot to Host.changed after
 * each change. The state covers phase, latest code and name, progress and a message. check starts
 * a lookup, throttled by AppUpdatePolicy.due unless the user asked. When play is null, the lookup
 * fetches and validates the release catalog on a single worker thread and applies the result on
 * the UI thread; otherwise it uses Google Play's update info. install then opens the download URL
 * in a browser or runs Play's flexible flow or its completion. SharedPreferences keep check time,
 * cached release, prompt records and a Play-pending flag across restarts.
 */
package se.fensara.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * canUpdate gates foreground, check and install; changed receives every snapshot built by
     * status.
     */
    interface Host { boolean canUpdate(); void changed(JSONObject status); }
    private static final String CATALOG = "https://polarbridge.example/downloads/app-latest.json";
    private final Activity activity; private final Host host; private final SharedPreferences prefs;
    private final AppUpdateManager play = null; private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final InstallStateUpdatedListener installs;
    /**
     * checking and launching mark a lookup or install flow in progress. manual marks a user-driven
     * step, which makes offer prompt regardless of the one-day prompt throttle.
     */
    private boolean closed, checking, launching, manual; private String phase = "idle", latestName = "", message = "";
    private int latestCode, progress; private long request; private AppUpdatePolicy.Release directRelease;

    AppUpdates(Activity owner, Host listener) {
        activity = owner; host = listener;
        prefs = owner.getSharedPreferences("arctic_app_updates", Context.MODE_PRIVATE);
        latestCode = prefs.getInt("availableCode", 0); latestName = prefs.getString("availableName", "");
        // A cached code above VERSION_CODE, the same installed code status() passes to offer, restores the
        // available phase across restarts. Otherwise a stale Play-pending flag is cleared.
        if (latestCode > BuildConfig.VERSION_CODE) phase = "available";
        else prefs.edit().putBoolean("pendingPlay", false).apply();
        // Rebuilds directRelease from the cached catalog JSON. A missing or invalid cache makes
        // parse throw, which resets phase to idle even when the cached code restored available,
        // and leaves directRelease null.
        try { directRelease = AppUpdatePolicy.parse(prefs.getString("directRelease", ""), BuildConfig.APPLICATION_ID); }
        catch (Exception ignored) { phase = "idle"; }
        // Maps Play install states to phases. Downloading and pending report a percent: 3,000,000
        // of 12,000,000 bytes gives 25, and an unknown total gives 0.
        installs = state -> { if (closed) return;
            if (state.installStatus() == InstallStatus.DOWNLOADING) { phase = "downloading";
                progress = state.totalBytesToDownload() > 0 ? (int) Math.min(100, state.bytesDownloaded() * 100 / state.totalBytesToDownload()) : 0; emit(); }
            else if (state.installStatus() == InstallStatus.PENDING) { phase = "downloading";
                progress = state.totalBytesToDownload() > 0 ? (int) Math.min(100, state.bytesDownloaded() * 100 / state.totalBytesToDownload()) : 0; emit(); }
            else if (state.installStatus() == InstallStatus.DOWNLOADED) { checking = false; launching = false; phase = "downloaded"; manual = false; emit(); }
            else if (state.installStatus() == InstallStatus.CANCELED) { launching = false; phase = "available"; manual = false;
                prefs.edit().putBoolean("pendingPlay", false).apply(); emit(); }
            else if (state.installStatus() == InstallStatus.FAILED) { manual = true; failed("Google Play kunde inte hämta uppdateringen. Försök igen senare."); } };
    }

    /**
     * When a check is due it starts one; otherwise it only re-emits the current status.
     * pendingPlay shortens the interval to 10 seconds.
     */
    void foreground() { if (closed || !host.canUpdate()) return; if (AppUpdatePolicy.due(
            false, System.currentTimeMillis(), prefs.getLong("lastCheck", 0),
            prefs.getBoolean("pendingPlay", false))) check(false); else emit(); }

    /**
     * prompt is true only in the available or downloaded phase and only when offer agrees, using
     * the code and time that prompted stored for that phase. Any JSON error yields an empty
     * object.
     */
    JSONObject status() { try { String kind = "downloaded".equals(phase) ? "downloaded" : "available";
        return new JSONObject().put("phase", phase).put("currentVersion", BuildConfig.VERSION_NAME)
            .put("latestVersion", latestName).put("versionCode", latestCode).put("source", "direct")
            .put("prompt", ("available".equals(phase) || "downloaded".equals(phase)) && AppUpdatePolicy.offer(
                    BuildConfig.VERSION_CODE, latestCode, manual, System.currentTimeMillis(),
                    prefs.getInt(kind + "PromptCode", 0), prefs.getLong(kind + "PromptAt", 0)))
            .put("manual", manual).put("request", request).put("progress", progress).put("message", message); }
        catch (Exception ignored) { return new JSONObject(); } }

    void check(boolean userRequested) {
        if (closed || !host.canUpdate()) throw new IllegalStateException("Vänta tills uppdateringen av din Polar Bridge är klar.");
        // A running check or install is not restarted; a user request only marks it manual and
        // re-emits.
        if (checking || launching) { if (userRequested) { manual = true; emit(); } return; }
        if (!userRequested && !AppUpdatePolicy.due(false, System.currentTimeMillis(), prefs.getLong("lastCheck", 0),
                prefs.getBoolean("pendingPlay", false))) { emit(); return; }
        checking = true; manual = userRequested; request++; message = ""; phase = "checking";
        // lastCheck is written before the lookup, so a failed check also waits out the due
        // interval before the next automatic attempt.
        prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply(); emit();
        if (play != null) play.getAppUpdateInfo().addOnSuccessListener(this::playInfo).addOnFailureListener(e ->
            failed("Kunde inte kontrollera Google Play. Installera appen via ditt Play-konto och försök igen."));
        else worker.execute(() -> { try { String json = readCatalog(); AppUpdatePolicy.Release release = AppUpdatePolicy.parse(json, BuildConfig.APPLICATION_ID);
            activity.runOnUiThread(() -> { if (closed) return; directRelease = release; latestCode = release.code; latestName = release.version;
                prefs.edit().putString("directRelease", json).putInt("availableCode", latestCode).putString("availableName", latestName).apply();
                // A catalog code that is not above the installed code means the app is current.
                checking = false; phase = latestCode > BuildConfig.VERSION_CODE ? "available" : "current"; emit(); }); }
            catch (Exception error) { activity.runOnUiThread(() -> failed("Kunde inte söka efter en ny appversion. Kontrollera internetanslutningen och försök igen.")); } });
    }

    private void playInfo(AppUpdateInfo info) { if (closed) return; checking = false;
        // A non-positive available code keeps the cached code. Downloaded and downloading states
        // are tested before availability, so an update already in progress wins and sets
        // pendingPlay.
        if (info.availableVersionCode() > 0) latestCode = info.availableVersionCode();
        latestName = ""; prefs.edit().putInt("availableCode", latestCode).putString("availableName", latestName).apply();
        if (info.installStatus() == InstallStatus.DOWNLOADED) { phase = "downloaded"; prefs.edit().putBoolean("pendingPlay", true).apply(); }
        else if (info.installStatus() == InstallStatus.DOWNLOADING || info.installStatus() == InstallStatus.PENDING) { phase = "downloading"; prefs.edit().putBoolean("pendingPlay", true).apply(); }
        else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && latestCode > BuildConfig.VERSION_CODE) phase = "available";
        else { phase = "current"; prefs.edit().putBoolean("pendingPlay", false).apply(); } emit(); }

    /**
     * Ignored when stale, that is when the code or phase changed since the UI read the status. The
     * record is kept per phase, so prompting for available does not suppress the downloaded
     * prompt.
     */
    void prompted(int code, String uiPhase) { if (closed || code != latestCode || !phase.equals(uiPhase) ||
            !(phase.equals("available") || phase.equals("downloaded"))) return;
        String kind = phase.equals("downloaded") ? "downloaded" : "available";
        prefs.edit().putInt(kind + "PromptCode", code).putLong(kind + "PromptAt", System.currentTimeMillis()).apply();
        manual = false; }

    void install(int code) { if (closed || !host.canUpdate()) throw new IllegalStateException("Avsluta uppdateringen av din Polar Bridge först.");
        if (code != latestCode || !(phase.equals("available") || phase.equals("downloaded")))
            throw new IllegalStateException("Sök efter appuppdateringen igen."); if (launching) return;
        if (play == null) {
            // Direct installs need the validated cached release with the same code. They only open
            // its URL and change no state.
            if (directRelease == null || directRelease.code != code) throw new IllegalStateException("Sök efter appuppdateringen igen.");
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(directRelease.url)).addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (RuntimeException e) { throw new IllegalStateException("Kunde inte öppna nedladdningen. Besök polarbridge.example i webbläsaren."); }
            return; }
        launching = true; manual = false;
        // In the downloaded phase the install is completed. launching stays true unless completion
        // fails.
        if (phase.equals("downloaded")) { play.completeUpdate().addOnFailureListener(e -> userFailed("Kunde inte slutföra appuppdateringen. Försök igen senare.")); return; }
        // Before starting the flexible flow, fresh info must still offer the same code; otherwise
        // the info is handed to playInfo to refresh the phase.
        play.getAppUpdateInfo().addOnSuccessListener(info -> { if (closed) return; if (!host.canUpdate()) { launching = false; emit(); return; }
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.availableVersionCode() == code) {
                // When a flexible update is not allowed, the store listing opens instead and
                // launching is cleared.
                if (!info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) { launching = false; try { activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=se.fensara.next"))); } catch (RuntimeException e) { userFailed("Kunde inte öppna Google Play. Försök igen senare."); } return; }
                // pendingPlay is set before the flow starts, so due uses the 10-second interval
                // while the update is in flight.
                prefs.edit().putBoolean("pendingPlay", true).apply();
                play.startUpdateFlow(info, activity, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()).addOnSuccessListener(result -> {
                    // A result other than RESULT_OK returns to available and clears pendingPlay.
                    // RESULT_OK leaves further phases to the install listener.
                    if (!closed) { launching = false; if (result != Activity.RESULT_OK) { phase = "available"; manual = false;
                        prefs.edit().putBoolean("pendingPlay", false).apply(); emit(); } }
                }).addOnFailureListener(e -> userFailed("Google Play kunde inte starta uppdateringen. Försök igen senare.")); return; }
            launching = false; playInfo(info); }).addOnFailureListener(e -> userFailed("Kunde inte öppna Google Play. Försök igen senare."));
    }
    /**
     * Clearing both flags lets a new check or install start after an error.
     */
    private void failed(String text) { if (closed) return; checking = false; launching = false; phase = "error"; message = text; emit(); }
    private void userFailed(String text) { manual = true; failed(text); }
    private void emit() { if (!closed) host.changed(status()); }
    private static String readCatalog() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CATALOG).openConnection();
        // Redirects are not followed, so only the fixed catalog URL can answer, and any status
        // other than 200 fails.
        try { connection.setConnectTimeout(7000); connection.setReadTimeout(7000); connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != 200) throw new IllegalStateException("Katalogen är inte tillgänglig.");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The body is capped at 16384 bytes, the same limit parse enforces, and the cap is
                // checked before each write.
                byte[] buffer = new byte[2048]; int n; while ((n = input.read(buffer)) != -1) { if (output.size() + n > 16_384) throw new IllegalStateException("Ogiltig katalog."); output.write(buffer, 0, n); }
                return new String(output.toByteArray(), StandardCharsets.UTF_8); } }
        finally { connection.disconnect(); } }
    /**
     * After close, callbacks stop emitting and check and install throw; shutdownNow tries to stop
     * a running catalog fetch.
     */
    void close() { closed = true; if (play != null) play.unregisterListener(installs); worker.shutdownNow(); }
}
