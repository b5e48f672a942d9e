/*
 * Coordinates the app's three ways of reaching a Link (Bluetooth RPC, the cloud service and SMS)
 * and builds the connection view the UI shows. User actions arrive through request and send. These
 * check that the selection in Store has not changed, talk to the Link or the server, and record
 * the result. snapshot then merges the SMS snapshot, the Bluetooth status and the cached cloud
 * state into one JSON object. In internet mode, snapshot(true) either reads the cloud at once
 * through pollCloud or plans a delayed read, and each finished read plans the next one, as long as
 * the app is in the foreground. Planned reads, read results and close cleanup are posted to the
 * owner executor given to polling, so polling must be called before any of them; the three-thread
 * worker only times reads.
 */
package se.fensara.app;

import android.content.Context;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class ConnectionBackend {
    private final Context context;
    private final Store store;
    private final PairingStore secure;
    private final ArcticBluetooth ble;
    private final FirmwareUpdater updater;
    final CloudClient cloud;
    /**
     * Runs planned reads, read callbacks, open-temperature work and close cleanup. It stays null
     * until polling is called, and foregroundRefresh and queueOpenTemperature do nothing while it
     * is null.
     */
    private Executor owner;
    /**
     * The defaults report background and do nothing, so before polling no planned read is ever
     * scheduled and pollCloud returns without reading.
     */
    private BooleanSupplier foreground = () -> false;
    private Runnable changed = () -> {};
    /**
     * wifi and lte hold the last Bluetooth status replies and are shown only while Bluetooth is
     * connected to the selected Link. remote is the last cloud state answer and belongs to the
     * Link named in remoteLocal.
     */
    private JSONObject wifi, lte, remote;
    /**
     * When non-empty, error replaces the cloud message in snapshot. request clears it first, and
     * applyCloud clears it on every applied answer.
     */
    private String remoteLocal = "", error = "";
    /**
     * polled and remoteAt are wall-clock milliseconds of the last cloud poll and the last applied
     * cloud state. temperatureDeadline is the server's expiresAt for the open temperature request
     * and is compared with System.currentTimeMillis.
     */
    private long polled, remoteAt, temperatureDeadline;
    /**
     * Volatile because close can be called on any thread while owner and worker tasks check it.
     */
    private volatile boolean closed;
    /**
     * Created in polling; while it is null, cloud polling and planned reads are skipped.
     */
    private AsyncStatusReads reads;
    private ScheduledFuture<?> plannedRead;
    /**
     * Three threads time planned reads and are shared with AsyncStatusReads; planned work is
     * handed back to the owner executor before it runs.
     */
    private final ScheduledExecutorService statusWorker =
            Executors.newScheduledThreadPool(3);
    private final StatusPollPlan statusPlan = new StatusPollPlan();
    private final AppOpenTemperatureRefresh openTemperature =
            new AppOpenTemperatureRefresh();
    /**
     * Id of the open cloud temperature request, empty when there is none. temperatureAutomatic
     * tells whether the request came from the app-open refresh rather than a user query.
     */
    private String temperatureRequest = "";
    private boolean temperatureAutomatic;
    /**
     * True while a queueOpenTemperature task waits on the owner executor, so at most one is queued
     * at a time.
     */
    private boolean openTemperatureQueued;

    ConnectionBackend(Context context, ArcticBluetooth ble,
                      FirmwareUpdater updater) {
        this.context = context;
        store = new Store(context);
        secure = new PairingStore(context);
        this.ble = ble;
        this.updater = updater;
        cloud = new CloudClient(context);
    }

    void polling(Executor owner, BooleanSupplier foreground,
                 Runnable changed) {
        this.owner = owner;
        this.foreground = foreground;
        this.changed = changed;
        reads = new AsyncStatusReads(statusWorker, owner);
    }

    /**
     * Cancels the planned read, resets the plan, forgets the temperature request and discards
     * reads in flight. It is called before synchronous cloud calls and selection changes so that
     * only their answer is applied.
     */
    private void discardRead() {
        cancelPlannedRead();
        statusPlan.reset();
        temperatureRequest = "";
        temperatureAutomatic = false;
        if (reads != null) reads.discard();
    }

    /**
     * cancel(false) lets a timer task that has already started finish. That task still checks
     * closed and the read generation before reading.
     */
    private void cancelPlannedRead() {
        if (plannedRead != null) {
            plannedRead.cancel(false);
            plannedRead = null;
        }
    }

    /**
     * Command tracked for the selected Link. This throws if the transport record has no id, which
     * schedulePlannedRead treats as nothing to plan.
     */
    private JSONObject trackedCommand() throws Exception {
        return store.remoteCommand(store.read().getString("id"));
    }

    /**
     * Plans at most one delayed cloud read. Nothing is planned when closed, before polling, while
     * a read is in flight or while in the background. StatusPollPlan.nextDelay picks the delay
     * from the tracked command, from whether a health check is due, and from both the elapsed-time
     * and wall clocks. A negative delay means no read is planned.
     */
    private void schedulePlannedRead() {
        cancelPlannedRead();
        if (closed || reads == null || reads.busy()
                || !foreground.getAsBoolean()) return;
        long delay;
        try {
            JSONObject command = trackedCommand();
            // A routine health check counts as due when no temperature request is open or the open
            // one was started automatically, but not while a user-started temperature query is
            // open.
            boolean healthCheckDue = temperatureRequest.isEmpty()
                    || temperatureAutomatic;
            delay = statusPlan.nextDelay(
                    command, healthCheckDue,
                    SystemClock.elapsedRealtime(), System.currentTimeMillis());
            if (delay < 0) return;
        } catch (Exception ignored) {
            return;
        }
        // The read generation at planning time. If it differs when the timer fires on the owner
        // executor, the planned read is skipped.
        long generation = reads.generation();
        // The read is handed back to the owner executor; a newer read generation cancels it.
        plannedRead = statusWorker.schedule(() -> {
            try {
                owner.execute(() -> {
                    if (closed || generation != reads.generation()) return;
                    plannedRead = null;
                    try {
                        snapshot(true);
                    } catch (Exception ignored) {
                    }
                });
            } catch (RejectedExecutionException ignored) {
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Plans the next read after a command was sent. It is called from send's finally block, so it
     * runs whether or not the post succeeded.
     */
    private void watchCommand(String local) throws Exception {
        schedulePlannedRead();
    }

    /**
     * Marks the backend closed at once, then cancels and shuts down on the owner executor so
     * cleanup follows the owner tasks already queued. If the owner no longer accepts work, the
     * worker is stopped immediately instead.
     */
    void close() {
        closed = true;
        try {
            owner.execute(() -> {
                cancelPlannedRead();
                if (reads != null) reads.close();
                statusWorker.shutdown();
            });
        } catch (RejectedExecutionException ignored) {
            statusWorker.shutdownNow();
        }
    }

    private void pollCloud(String local, String device) throws Exception {
        pollCloud(local, device, false);
    }

    /**
     * Starts one background cloud status read. force is handed to Store.reserveCommandRead with
     * the command id; a user refresh passes true, and scheduled polls pass false.
     */
    private void pollCloud(String local, String device,
                           boolean force) throws Exception {
        if (closed || reads == null || !foreground.getAsBoolean()
                || reads.busy()) return;
        JSONObject command = store.remoteCommand(local);
        // The tracked command is read with the status only when no temperature request is open or
        // StatusPollPlan.commandDue says it is due. Otherwise the command id stays empty and the
        // read uses statusPlan.command().
        String command_id = command != null && (temperatureRequest.isEmpty()
                || StatusPollPlan.commandDue(
                        command, true, temperatureAutomatic,
                        System.currentTimeMillis()))
                ? command.optString("id") : "";
        // When the store refuses to reserve the command read, the call ends here: nothing is read
        // and no further read is planned.
        if (!command_id.isEmpty() && !store.reserveCommandRead(
                local, command_id, System.currentTimeMillis(), force)) {
            return;
        }
        cancelPlannedRead();
        polled = System.currentTimeMillis();
        statusPlan.started(SystemClock.elapsedRealtime());
        final CloudClient.Read read;
        try {
            read = cloud.readState(device,
                    command_id.isEmpty() ? statusPlan.command() : command_id);
        } catch (Exception exception) {
            // A synchronous failure releases the reservation as unsuccessful and plans another
            // read before rethrowing to the caller.
            if (!command_id.isEmpty()) {
                store.commandReadCompleted(local, command_id,
                        System.currentTimeMillis(), false);
            }
            schedulePlannedRead();
            throw exception;
        }
        reads.start(read, (value, problem) -> {
            if (closed) return;
            try {
                // The answer is dropped if the selected Link, its transport mode or its paired
                // cloud device changed while the read ran, so it cannot land on another Link.
                if (!local.equals(store.read().getString("id"))
                        || !"internet".equals(TransportRules.mode(store.read()))
                        || !device.equals(target(local))) {
                    return;
                }
                if (problem == null) {
                    applyCloud(local, device, value);
                    // The server reports the command either as command or, when that is absent, as
                    // latest with the same commandId. For example, a read for id X with no command
                    // field but latest.commandId X uses latest.
                    JSONObject currentCommand = value.optJSONObject("command");
                    if (currentCommand == null) {
                        JSONObject latest = value.optJSONObject("latest");
                        if (latest != null && command_id.equals(
                                latest.optString("commandId"))) {
                            currentCommand = latest;
                        }
                    }
                    // Only an answer for the command this read reserved updates that command's
                    // stored result; timings are recorded for whichever command was reported.
                    if (!command_id.isEmpty() && currentCommand != null
                            && command_id.equals(
                                    currentCommand.optString("commandId"))) {
                        store.transportResult(local, command_id,
                                currentCommand.optString("status"),
                                "Svar för det sparade kommandot. Link-kvittens är inte fysisk värmarkvittens.",
                                currentCommand);
                    }
                    if (currentCommand != null) {
                        CommandTimings.receipt(
                                currentCommand.optString("commandId"),
                                currentCommand.optString("status"),
                                read.started, read.finished,
                                SystemClock.elapsedRealtime(),
                                currentCommand.optLong("queueToAckMs", -1));
                    }
                } else {
                    error = problem.getMessage() == null
                            ? "Status kunde inte hämtas." : problem.getMessage();
                }
                // The reservation is released on both success and failure, with the success flag
                // recorded.
                if (!command_id.isEmpty()) {
                    store.commandReadCompleted(local, command_id,
                            System.currentTimeMillis(), problem == null);
                    CommandTimings.readFinished(command_id, read.started,
                            read.finished);
                }
                boolean pending = store.remotePending(local);
                if (!temperatureRequest.isEmpty()) {
                    JSONObject temperature = value == null ? null
                            : value.optJSONObject("temperature");
                    boolean matched = temperature != null
                            && temperatureRequest.equals(
                                    temperature.optString("requestId"));
                    boolean expired =
                            System.currentTimeMillis() >= temperatureDeadline;
                    // While a temperature request is open, only its answer decides whether to keep polling.
                    pending = !matched && !expired;
                    // A matched or expired request is closed. An expired one without an answer
                    // sets the no-fresh-temperature message, and a matched one with valid false
                    // sets the no-valid-measurement message. Example: deadline passed and no
                    // matching requestId gives matched false and expired true, so pending becomes
                    // false and the request ends.
                    if (matched || !pending) {
                        if (!matched) {
                            error = "Ingen färsk temperatur mottogs. Försök igen när Linken är ansluten.";
                        } else if (!temperature.optBoolean("valid")) {
                            error = "Linken saknar en giltig temperaturmätning.";
                        }
                        temperatureRequest = "";
                        temperatureAutomatic = false;
                    }
                }
                // HTTP status 401, 402 or 403 ends this polling cycle and drops any temperature
                // request, regardless of the pending value worked out above.
                if (problem instanceof CloudClient.ApiError
                        && Arrays.asList(401, 402, 403)
                        .contains(((CloudClient.ApiError) problem).status)) {
                    pending = false;
                    temperatureRequest = "";
                    temperatureAutomatic = false;
                }
                statusPlan.completed(
                        SystemClock.elapsedRealtime(), pending);
                // A temperature request that is still pending while the plan is no longer watching
                // gets a message saying the request stays stored and the cloud view must be
                // reopened.
                if (pending && !statusPlan.watching()
                        && !temperatureRequest.isEmpty()) {
                    error = "Temperaturförfrågan är sparad i högst två timmar. I ECO2 inväntas nästa uppvaknande. Öppna molnvyn igen för att läsa svaret.";
                }
                // Rebuilds the follow-up view from the stored command after this read's updates,
                // but only if the stored command is still the one that was read.
                if (!command_id.isEmpty()) {
                    JSONObject refreshedCommand =
                            store.remoteCommand(local);
                    if (refreshedCommand != null
                            && command_id.equals(
                                    refreshedCommand.optString("id"))) {
                        JSONObject followup = CommandFollowUp.view(
                                refreshedCommand,
                                System.currentTimeMillis(), false);
                        CommandTimings.followup(command_id, followup);
                    }
                }
                changed.run();
                schedulePlannedRead();
            } catch (Exception exception) {
                // Any failure while applying the answer, for example a wrong device id thrown by
                // applyCloud, becomes the visible error.
                error = exception.getMessage();
                // The failed read still ends: its reservation is released and the next is planned.
                try {
                    if (!command_id.isEmpty()) store.commandReadCompleted(local, command_id,
                            System.currentTimeMillis(), false);
                } catch (Exception ignored) {
                }
                // The read still counts as finished, as not pending, so the plan is not left
                // waiting.
                statusPlan.completed(SystemClock.elapsedRealtime(), false);
                changed.run();
                schedulePlannedRead();
            }
        });
    }

    /**
     * Returns the cloud device id paired with this Link. It returns an empty string when there is
     * no internet pairing or the pairing was not authorized over Bluetooth, and callers treat
     * empty as not paired.
     */
    private String target(String local) throws Exception {
        JSONObject pairing = secure.read("internet." + local, false);
        return pairing == null || !"bluetooth".equals(
                pairing.optString("authorization"))
                ? ""
                : pairing.optString("deviceId");
    }

    /**
     * Gives the cloud device id for subscription actions. It refuses when the selected Link
     * changed, when there is no Bluetooth-authorized pairing, or when there is no login.
     */
    String billingDevice(String local) throws Exception {
        if (!local.equals(store.read().getString("id"))) {
            throw new Exception("Vald Arctic Link ändrades. Öppna abonnemanget igen.");
        }
        String device = target(local);
        if (device.isEmpty() || !cloud.loggedIn()) {
            throw new Exception("Parkoppla din Arctic Link via Bluetooth först.");
        }
        return device;
    }

    /**
     * Forgets both stored pairings of the Link and the live Bluetooth and cloud state. error and
     * remoteLocal are left unchanged.
     */
    void invalidate(String local) throws Exception {
        discardRead();
        ble.disconnect();
        secure.remove(local);
        secure.remove("internet." + local);
        remote = null;
        wifi = lte = null;
        polled = 0;
    }

    /**
     * Called when another Link is selected. It cancels the pending app-open temperature refresh,
     * discards reads, drops the Bluetooth link and clears all per-Link state, including error.
     */
    void selected() {
        openTemperature.cancel();
        discardRead();
        ble.disconnect();
        wifi = lte = remote = null;
        remoteLocal = "";
        error = "";
        polled = 0;
    }

    /**
     * Does nothing while the firmware updater is busy, so the update keeps its Bluetooth link.
     */
    void leaveBluetooth() {
        if (updater.busy()) return;
        ble.disconnect();
        wifi = lte = null;
    }

    /**
     * Refuses while an update runs; otherwise it connects only when not already connected to this
     * Link.
     */
    private void requireBle(String local) throws Exception {
        if (updater.busy()) throw new Exception("Vänta tills uppdateringsåtgärden är klar. Avbryt överföringen i Uppdatering om det behövs.");
        if (!ble.connected(local)) ble.connect(local);
    }

    /**
     * Reads one test-bench log page over an existing Bluetooth link and never connects. boot and
     * after default to 0 when absent from the request.
     */
    JSONObject readTestBenchPage(String local, JSONObject request) throws Exception {
        if (!local.equals(store.read().getString("id"))) throw new Exception("Vald Arctic Link ändrades.");
        if (updater.busy()) throw new Exception("Vänta tills firmwareuppdateringen är klar.");
        if (!ble.connected(local)) {
            throw new Exception("Anslut Bluetooth under Kommunikation för att hämta loggen. Sparade loggar kan visas och exporteras utan anslutning.");
        }
        return ble.rpc(new JSONObject().put("method", "testbench.read")
                .put("boot", request.optLong("boot"))
                .put("after", request.optLong("after")));
    }

    JSONObject snapshot(boolean scheduled_poll) throws Exception {
        JSONObject transport = store.read();
        String local = transport.getString("id"), device = target(local);
        // After a reset, remote is reloaded from the store's cache, but only when the cached
        // answer belongs to the currently paired device.
        if (remote == null) {
            JSONObject cached = store.cachedCloud(local);
            if (cached != null && device.equals(cached.optString("deviceId"))) {
                remote = cached;
                remoteLocal = local;
            }
        }
        // Polling applies only in internet mode with a login and a Bluetooth-authorized pairing. A
        // scheduled snapshot in any other state cancels the planned read and resets the plan.
        if (scheduled_poll && TransportRules.mode(transport).equals("internet")
                && cloud.loggedIn() && !device.isEmpty()) {
            JSONObject command = store.remoteCommand(local);
            // An open temperature request is registered with the plan under the key temperature:
            // plus its id on every scheduled snapshot.
            if (!temperatureRequest.isEmpty()) {
                statusPlan.watch(
                        "temperature:" + temperatureRequest,
                        SystemClock.elapsedRealtime(), false);
            }
            // Read now when something is due or nothing has been read yet; otherwise plan the next read.
            if (!StatusPollPlan.commandDue(
                    command, !temperatureRequest.isEmpty(),
                    temperatureAutomatic, System.currentTimeMillis())
                    && !statusPlan.due(SystemClock.elapsedRealtime(),
                            System.currentTimeMillis() - polled)
                    && (command != null || remote != null
                    || polled != 0 || statusPlan.watching())) {
                // Reached only when nothing is due and something is already known, such as a
                // non-zero polled. A first snapshot with no command, no remote, polled 0 and
                // nothing watched goes to pollCloud instead.
                schedulePlannedRead();
            } else {
                pollCloud(local, device);
            }
        } else if (scheduled_poll) {
            cancelPlannedRead();
            statusPlan.reset();
        }
        // The SMS snapshot is the base object; Bluetooth and cloud facts are added under
        // connections.
        JSONObject result = new SmsBackend(context).snapshot();
        // identity is asked of the Bluetooth layer only while connected, and internet is true only
        // with both a login and a pairing.
        JSONObject connections = new JSONObject()
                .put("bluetooth", ble.connected(local))
                .put("paired", ble.paired(local))
                .put("identity", ble.connected(local) ? ble.identity() : "")
                .put("internet", cloud.loggedIn() && !device.isEmpty())
                .put("loggedIn", cloud.loggedIn()).put("deviceId", device)
                .put("message", error.isEmpty() ? cloud.message() : error)
                .put("subscribed", false)
                .put("updaterBusy", updater.busy());
        // Cloud details appear only when the cached state belongs to this Link and the user is
        // still logged in. subscribed needs active true and paidUntil later than now; for example,
        // paidUntil equal to the current time shows as unsubscribed.
        if (remote != null && local.equals(remoteLocal) && cloud.loggedIn()) {
            JSONObject subscription = remote.optJSONObject("subscription");
            connections.put("subscribed", subscription != null
                    && subscription.optBoolean("active")
                    && subscription.optLong("paidUntil") > System.currentTimeMillis());
            connections.put("connectionAt", remote.optLong("connectionAt"))
                    .put("receivedAt", remote.optLong("receivedAt"))
                    .put("connection", remote.optString("connection"))
                    .put("latest", remote.opt("latest"));
            JSONObject policy = remote.optJSONObject("policy");
            if (policy != null) {
                connections.put("fastUntil", policy.optLong("fastUntil"))
                        .put("paidUntil", policy.optLong("paidUntil"));
            }
        }
        if (wifi != null && ble.connected(local)) connections.put("wifi", wifi);
        if (lte != null && ble.connected(local)) connections.put("lte", lte);
        // The follow-up view is built whenever a command is tracked, and it is told whether a
        // cloud read is currently in flight.
        JSONObject command = store.remoteCommand(local);
        if (command != null) {
            JSONObject followup = CommandFollowUp.view(
                    command, System.currentTimeMillis(),
                    reads != null && reads.busy());
            connections.put("commandFollowup", followup);
            CommandTimings.followup(command.optString("id"), followup);
        }
        result.put("connections", connections);
        // Only scheduled snapshots start the app-open temperature refresh; snapshots returned from
        // request never do.
        if (scheduled_poll) queueOpenTemperature();
        return result;
    }

    /**
     * Synchronous cloud state read. Background reads are discarded first, and applyCloud throws if
     * the answer names another device.
     */
    private void refreshCloud(String local, String device) throws Exception {
        discardRead();
        applyCloud(local, device,
                cloud.request("/arctic/devices/" + device + "/state", null));
    }

    /**
     * Applies a cloud state answer after checking that it names the expected device. The answer
     * becomes the live and cached remote state, error is cleared, and polled and remoteAt get the
     * same timestamp.
     */
    private void applyCloud(String local, String expected_device,
                            JSONObject response) throws Exception {
        if (!expected_device.equals(response.optString("deviceId"))) {
            throw new Exception("Serversvaret avser fel Arctic Link.");
        }
        remote = response;
        remoteLocal = local;
        error = "";
        polled = System.currentTimeMillis();
        remoteAt = polled;
        store.cacheCloud(local, response);
        LicenseReminders.update(context, expected_device, response);
        JSONObject latest = response.optJSONObject("latest");
        if (latest != null) {
            // queueToAckMs is shown in seconds with one decimal and the Swedish decimal comma; for
            // example, 2300 gives 2,3.
            String waiting = latest.has("queueToAckMs")
                    ? "Kvitterat av Arctic Link efter " + String.format(
                            Locale.forLanguageTag("sv-SE"), "%.1f",
                            latest.optLong("queueToAckMs") / 1000.0)
                            + " s från serverkön."
                    : "Svar från internettjänsten.";
            store.transportResult(local, latest.optString("commandId"),
                    latest.optString("status"), waiting, latest);
        }
        JSONObject transportState = response.optJSONObject("state");
        if (transportState != null) {
            // Capabilities are stored with their own timestamp, without the temperature reading.
            JSONObject safeState = new JSONObject(transportState.toString());
            safeState.remove("temperature");
            safeState.remove("temperatureValid");
            store.remoteState(local, safeState,
                    response.optLong("capabilitiesAt"));
            // The full state, including temperature, is stored under receivedAt after the reduced
            // copy.
            store.remoteState(local, transportState,
                    response.optLong("receivedAt"));
        }
    }

    /**
     * Authorizes the cloud pairing over Bluetooth with the state the caller read, saves it, and
     * reads the new device's cloud state at once.
     */
    private void pairInternet(String local,
                              JSONObject acceptedState) throws Exception {
        requireBle(local);
        JSONObject pairing = cloud.authorize(ble, acceptedState);
        secure.save("internet." + local, pairing, false);
        polled = 0;
        refreshCloud(local, pairing.getString("deviceId"));
    }

    /**
     * Posts the app-open notice to the owner executor and does nothing before polling. Errors are
     * ignored here; the temperature read itself starts later from a scheduled snapshot through
     * queueOpenTemperature.
     */
    void foregroundRefresh() {
        if (owner == null) return;
        owner.execute(() -> {
            try {
                if (closed) return;
                JSONObject transport = store.read();
                openTemperature.opened(transport.getString("id"),
                        TransportRules.mode(transport));
                changed.run();
            } catch (Exception ignored) {
            }
        });
    }

    private void queueOpenTemperature() {
        if (closed || owner == null || openTemperatureQueued
                || !openTemperature.pending()) return;
        openTemperatureQueued = true;
        owner.execute(() -> {
            openTemperatureQueued = false;
            if (closed) return;
            try {
                JSONObject transport = store.read();
                String local = transport.getString("id");
                String mode = TransportRules.mode(transport);
                String device = target(local);
                // For the refresh, Bluetooth mode counts as reachable when the Link is paired, not
                // only connected, because the reader connects on demand through requireBle.
                boolean connected = "bluetooth".equals(mode)
                        ? ble.paired(local)
                        : "internet".equals(mode) && cloud.loggedIn()
                        && !device.isEmpty();
                // A running update counts as busy in any mode; a cloud read in flight counts only
                // in internet mode.
                boolean busy = updater.busy()
                        || ("internet".equals(mode) && reads != null
                        && reads.busy());
                // run receives the current conditions and a Reader whose two methods perform the
                // read over each transport. A true result means the view must be refreshed.
                boolean changedState = openTemperature.run(
                        local, mode, SystemClock.elapsedRealtime(),
                        foreground.getAsBoolean(), connected, busy,
                        new AppOpenTemperatureRefresh.Reader() {
                            @Override
                            public void bluetooth() throws Exception {
                                requireBle(local);
                                JSONObject stateValue = ble.rpc(
                                        new JSONObject().put("method", "state"));
                                store.remoteState(local, stateValue,
                                        System.currentTimeMillis());
                                error = "";
                            }

                            @Override
                            public void internet() throws Exception {
                                requestCloudTemperature(local, device, true);
                            }
                        });
                if (changedState) changed.run();
            } catch (Exception exception) {
                // Any failure cancels the automatic refresh instead of retrying. When the
                // exception has no text, the message asks the user to press Hämta.
                openTemperature.cancel();
                error = "Temperaturen kunde inte uppdateras automatiskt. "
                        + (exception.getMessage() == null
                        ? "Tryck på Hämta för att försöka igen."
                        : exception.getMessage());
                changed.run();
            }
        });
    }

    /**
     * Opens a cloud temperature request. An automatic refresh with an unexpired open request polls
     * for that request's answer instead of asking again.
     */
    private void requestCloudTemperature(String local, String device,
                                         boolean automatic) throws Exception {
        if (automatic && !temperatureRequest.isEmpty()
                && System.currentTimeMillis() < temperatureDeadline) {
            pollCloud(local, device);
            return;
        }
        discardRead();
        String request_id = UUID.randomUUID().toString();
        // The random request id must come back in the answer, and the server's expiresAt becomes
        // the polling deadline.
        JSONObject response = cloud.request(
                "/arctic/devices/" + device + "/temperature",
                new JSONObject().put("requestId", request_id));
        if (!request_id.equals(response.optString("requestId"))) {
            throw new Exception("Temperaturförfrågan kunde inte bekräftas.");
        }
        temperatureRequest = request_id;
        temperatureDeadline = response.getLong("expiresAt");
        temperatureAutomatic = automatic;
        statusPlan.watch("temperature:" + request_id,
                SystemClock.elapsedRealtime(), false);
        schedulePlannedRead();
    }

    /**
     * Pushes a server-signed license to the Link only when Bluetooth is connected to the same
     * device that is paired for internet; otherwise it returns silently. The Link's nonce is sent
     * to the server, the signed license goes back over Bluetooth, and a reply without applied true
     * is an error.
     */
    void applyLicenseIfNearby() throws Exception {
        String local = store.read().getString("id"), device = target(local);
        if (device.isEmpty() || !ble.connected(local)
                || !device.equals(ble.identity())) return;
        JSONObject challenge = ble.rpc(new JSONObject().put("method", "cloud.license.challenge"));
        JSONObject signed = cloud.request("/arctic/devices/" + device + "/license",
                new JSONObject().put("nonce", challenge.getString("nonce")));
        JSONObject response = ble.rpc(new JSONObject().put("method", "cloud.license")
                .put("license", signed.getJSONObject("license")));
        if (!response.optBoolean("applied")) {
            throw new Exception("Linken kunde inte spara eller verifiera licensen. Anslut Bluetooth och försök igen.");
        }
    }

    /**
     * Runs one user connection action on the selected Link. Except for cloudList, it returns
     * snapshot(false), which never starts polling. error is cleared first, so only this action's
     * message remains.
     */
    JSONObject request(String action, JSONObject body) throws Exception {
        JSONObject transport = store.read(); String local = transport.getString("id");
        error = "";
        switch (action) {
            case "bleConnect":
                if (updater.busy()) {
                    throw new Exception("Vänta tills uppdateringsåtgärden är klar.");
                }
                // A blank code reconnects to an already paired Link; a non-blank code pairs with
                // it.
                if (body.optString("code").trim().isEmpty()) ble.connect(local);
                else ble.pair(local, body.getString("code"));
                JSONObject linkState = ble.rpc(new JSONObject().put("method", "state"));
                store.remoteState(local, linkState, System.currentTimeMillis());
                secure.read("internet." + local, false);
                // A Wi-Fi failure after a successful connect is reported in error without failing
                // the action.
                try {
                    ble.rpc(new JSONObject().put("method", "wifi.scan"));
                    wifi = ble.rpc(new JSONObject().put("method", "wifi.status"));
                }
                catch (Exception exception) { error = "Bluetooth anslutet. Wi-Fi: " + exception.getMessage(); }
                break;
            case "bleDisconnect":
                // requireBle refuses while an update runs; otherwise no Link is connected first.
                if (updater.busy()) requireBle(local);
                ble.disconnect(); wifi = null; lte = null; break;
            case "wifiScan": case "wifiConnect": case "wifiCancel": case "wifiStatus":
                requireBle(local);
                JSONObject methodRequest = new JSONObject().put("method", action.equals("wifiStatus") ? "wifi.status"
                        : action.equals("wifiScan") ? "wifi.scan" : action.equals("wifiConnect") ? "wifi.connect" : "wifi.cancel");
                if (action.equals("wifiConnect")) methodRequest.put("ssid", body.getString("ssid")).put("password", body.getString("password")).put("security", body.getString("security"));
                // The password is removed from both the request and the caller's body after the
                // call, even when the RPC throws.
                try { ble.rpc(methodRequest); } finally { methodRequest.remove("password"); body.remove("password"); }
                wifi = ble.rpc(new JSONObject().put("method", "wifi.status")); break;
            case "lteStatus": case "lteSave":
                requireBle(local);
                JSONObject lteRequest = new JSONObject().put("method", action.equals("lteSave") ? "lte.configure" : "lte.config");
                if (action.equals("lteSave")) {
                    String lteApnMode = body.optString("mode");
                    String lteApn = body.optString("apn");
                    // mode must be auto or manual. A manual APN must be 1 to 99 letters, digits,
                    // dots or hyphens and must not be the word auto in any letter case; for
                    // example, m2m.example passes, while AUTO and an empty value fail.
                    if (!lteApnMode.equals("auto") && !lteApnMode.equals("manual")) {
                        throw new Exception("Välj automatiskt eller manuellt APN.");
                    }
                    if (lteApnMode.equals("manual")
                            && (!lteApn.matches("[A-Za-z0-9.-]{1,99}")
                            || lteApn.equalsIgnoreCase("auto"))) {
                        throw new Exception("Ange APN från operatören.");
                    }
                    // expectedRevision must be present in the body; auto mode sends an empty APN.
                    lteRequest.put("mode", lteApnMode)
                            .put("apn", lteApnMode.equals("auto") ? "" : lteApn)
                            .put("expectedRevision",
                                    body.getLong("expectedRevision"));
                }
                try { lte = ble.rpc(lteRequest); }
                catch (Exception exception) {
                    // An older Link answers the new method with an Unknown method error, which
                    // becomes a firmware update message; other errors pass through unchanged.
                    if (exception.getMessage() != null
                            && exception.getMessage().contains("Unknown method")) {
                        throw new Exception("Uppdatera Linkens mjukvara till 1.3.8 för APN-inställningar.");
                    }
                    throw exception;
                } break;
            // Returns the server's device list directly, without a snapshot.
            case "cloudList": return cloud.request("/arctic/devices", null);
            case "cloudPair":
                if (updater.busy()) {
                    throw new Exception("Vänta tills uppdateringsåtgärden är klar.");
                }
                ble.connect(local);
                JSONObject acceptedState = ble.rpc(new JSONObject().put("method", "state"));
                pairInternet(local, acceptedState);
                // The license step runs after the pairing is saved, so if it fails the action
                // fails but the pairing stays.
                applyLicenseIfNearby(); break;
            case "cloudSelect":
                String device = body.getString("deviceId");
                // Device ids are AL- followed by twelve uppercase hexadecimal digits.
                if (!device.matches("AL-[0-9A-F]{12}")) {
                    throw new Exception("Välj en parkopplad Arctic Link.");
                }
                if (ble.connected(local) && !device.equals(ble.identity())) {
                    throw new Exception("Vald enhet och Bluetoothanslutningen avser olika enheter.");
                }
                // The state is read before the pairing is saved, so a failed read or an answer for
                // another device leaves the stored pairing unchanged.
                refreshCloud(local, device);
                secure.save("internet." + local, new JSONObject()
                        .put("deviceId", device).put("authorization", "bluetooth"), false); break;
            case "cloudRefresh":
                // With a tracked command, the refresh is a forced background read; without one, it
                // is a synchronous state read, which needs a pairing.
                JSONObject command = store.remoteCommand(local);
                if (command != null) {
                    pollCloud(local, target(local), true);
                } else {
                    if (target(local).isEmpty()) {
                        throw new Exception("Parkoppla din Arctic Link via Bluetooth först.");
                    }
                    refreshCloud(local, target(local));
                } break;
            case "commandStatus":
                // Here the body's deviceId is compared with the app's local Link id, and commandId
                // must match the tracked command.
                if (!local.equals(body.optString("deviceId"))
                        || store.remoteCommand(local) == null
                        || !store.remoteCommand(local).optString("id").equals(
                                body.optString("commandId"))) {
                    throw new Exception("Kommandot eller vald Link ändrades. Kontrollera valet.");
                }
                if (target(local).isEmpty()) {
                    throw new Exception("Parkoppla din Arctic Link via Bluetooth först.");
                }
                if (!"internet".equals(TransportRules.mode(transport))) {
                    throw new Exception("Välj internet för att läsa detta kommandos status.");
                }
                // Dropping an open temperature request lets pollCloud read with the tracked
                // command's id instead of the plan's command.
                if (!temperatureRequest.isEmpty()) discardRead();
                pollCloud(local, target(local), true);
                break;
            case "fastRespond":
                String fastDevice = billingDevice(local);
                cloud.request("/arctic/devices/" + fastDevice + "/fast-respond",
                        new JSONObject().put("active", body.getBoolean("active"))
                                .put("requestId", body.getString("requestId"))
                                .put("requestedAt", System.currentTimeMillis()));
                // Stays as the message when the nearby license step fails. Because refreshCloud
                // clears error, the message is assigned after it.
                String license_warning = "Fast respond är sparat på servern. Bluetooth kunde inte bekräfta inställningen; den hämtas när Linken ansluter.";
                try {
                    applyLicenseIfNearby();
                    license_warning = "";
                } catch (Exception ignored) {}
                refreshCloud(local, fastDevice); error = license_warning; break;
            default: throw new Exception("Okänd anslutningsåtgärd.");
        }
        return snapshot(false);
    }

    /**
     * Sends one heater command or query over the selected transport. The body must name the
     * selected Link and transport. SMS hands off to SmsBackend; Bluetooth sends through RPC and
     * records the outcome at once; internet posts to the server and leaves the outcome to later
     * status reads.
     */
    void send(JSONObject body) throws Exception {
        JSONObject transport = store.read(); String local = transport.getString("id"), mode = TransportRules.mode(transport);
        String action = body.getString("action");
        if (!local.equals(body.optString("deviceId"))
                || !mode.equals(body.optString("transport"))) {
            throw new Exception("Enheten eller kommunikationssättet ändrades. Kontrollera valet och försök igen.");
        }
        JSONObject args = body.optJSONObject("args");
        if (args == null) args = new JSONObject();
        String heater = transport.getJSONObject("config").getString("heaterType");
        // HYDROME heaters always get hysteresis 2 for auto_set, replacing any value given.
        if (action.equals("auto_set") && heater.equals("HYDROME")) {
            args.put("hysteresis", 2);
        }
        // Both run before the transport check, so they apply to SMS sends as well.
        Store.requireRelayConfiguration(transport, action, args);
        TransportRules.command(action, args, heater);
        if (!TransportRules.supported(mode, action)) throw new Exception("Denna inställning skickas via SMS. Välj SMS under Kommunikation.");
        if (mode.equals("sms")) { new SmsBackend(context).send(action, args); return; }
        String remote_command = TransportRules.remoteCommand(action, args, heater);
        // Blocks only Bluetooth and internet sends, because SMS has already returned above.
        if (updater.installing()) {
            throw new Exception("Avbryt uppdateringen innan du styr värmaren via Bluetooth eller internet.");
        }
        if (mode.equals("bluetooth")) {
            requireBle(local);
            JSONObject linkState = ble.rpc(new JSONObject().put("method", "state"));
            // Feature checks use the state just read from the Link; each fails unless its version
            // flag is exactly 1.
            if (action.equals("power_auto_set") && args.has("hysteresis")
                    && linkState.optInt("thermostatHysteresisVersion") != 1) {
                throw new Exception("Uppdatera Arctic Link till firmware 1.4.10 för justerbar hysteres.");
            }
            if (action.equals("power_auto_set") && args.has("autoStop")
                    && linkState.optInt("thermostatStopVersion") != 1) {
                throw new Exception("Uppdatera Arctic Link till firmware 1.4.8 för valbar avstängande termostat.");
            }
            if (action.equals("power_auto_set")
                    && linkState.optInt("powerRegulationVersion") != 1) {
                throw new Exception("Uppdatera Arctic Link till firmware 1.4.4 för valbart antal effektsteg.");
            }
            // Queries, stop and type_set are allowed even when the Link's heater type differs from
            // the app's; -1 is passed when the Link reports no type.
            if (!TransportRules.query(action) && !action.equals("stop")
                    && !action.equals("type_set")
                    && !heater.equals(TransportRules.heater(linkState.optInt(
                            "heaterType", -1)))) {
                throw new Exception("Värmartypen i Linken skiljer sig från appen. Kontrollera den i Inställningar och skicka rätt typ via SMS.");
            }
            if (TransportRules.extended(action)
                    && linkState.optInt("commandVersion") < 2) {
                throw new Exception("Uppdatera Linkens mjukvara för denna inställning via Bluetooth eller Wi-Fi.");
            }
            // A Bluetooth query is answered by the state already read: the state is stored and the
            // query logged, and no command is sent.
            if (TransportRules.query(action)) {
                store.remoteState(local, linkState, System.currentTimeMillis());
                store.transportQuery(local, action, args, remote_command,
                        "bluetooth");
                return;
            }
            // The command is saved before sending, so its outcome is always recorded: accepted, or
            // unknown when the RPC fails or accepted is false.
            JSONObject saved = store.transportStart(local, action, args,
                    remote_command, mode);
            try {
                // The revision from the state read above is sent as expectedRevision.
                JSONObject response = ble.rpc(new JSONObject()
                        .put("method", "command").put("command", remote_command)
                        .put("expectedRevision", linkState.getLong("revision")));
                if (!response.optBoolean("accepted")) {
                    throw new Exception("Kommandot bekräftades inte.");
                }
                store.transportResult(local, saved.getString("id"), "accepted",
                        "Mottaget av Arctic Link via Bluetooth. Värmaren har ingen kvittens.",
                        null);
            } catch (Exception exception) {
                store.transportResult(local, saved.getString("id"), "unknown",
                        "Kommandot bekräftades inte. Ingen automatisk omsändning görs.",
                        null);
                throw exception;
            }
            // A failed state refresh after an accepted command is ignored.
            try {
                store.remoteState(local, ble.rpc(new JSONObject().put("method", "state")),
                        System.currentTimeMillis());
            } catch (Exception ignored) {}
            return;
        }
        String device = target(local);
        if (device.isEmpty()) throw new Exception("Parkoppla din Arctic Link via Bluetooth under Kommunikation.");
        // network_set needs an active, paid-up subscription, and networkPreferenceVersion 1 in the
        // cached cloud state for this Link.
        if (action.equals("network_set")) {
            JSONObject linkState = remote != null && local.equals(remoteLocal)
                    ? remote.optJSONObject("state") : null;
            JSONObject subscription = remote == null ? null
                    : remote.optJSONObject("subscription");
            if (subscription == null || !subscription.optBoolean("active")
                    || subscription.optLong("paidUntil")
                    <= System.currentTimeMillis()) {
                throw new Exception("Ett aktivt internetabonnemang behövs.");
            }
            if (linkState == null || linkState.optInt(
                    "networkPreferenceVersion") != 1) {
                throw new Exception("Uppdatera Linkens mjukvara för att välja Wi-Fi eller LTE.");
            }
        }
        // Other extended actions need cloud state for this Link and device that is at most 30
        // seconds old. For example, state applied 31000 ms ago is read again before the checks.
        if (TransportRules.extended(action) && !action.equals("network_set")) {
            if (remote == null || !local.equals(remoteLocal)
                    || System.currentTimeMillis() - remoteAt > 30000
                    || !device.equals(remote.optString("deviceId"))) {
                refreshCloud(local, device);
            }
            JSONObject linkState = remote.optJSONObject("state");
            if (action.equals("power_auto_set") && args.has("hysteresis")
                    && (linkState == null
                    || linkState.optInt("thermostatHysteresisVersion") != 1)) {
                throw new Exception("Uppdatera Arctic Link till firmware 1.4.10 för justerbar hysteres.");
            }
            if (action.equals("power_auto_set") && args.has("autoStop")
                    && (linkState == null
                    || linkState.optInt("thermostatStopVersion") != 1)) {
                throw new Exception("Uppdatera Arctic Link till firmware 1.4.8 för valbar avstängande termostat.");
            }
            if (action.equals("power_auto_set")
                    && (linkState == null
                    || linkState.optInt("powerRegulationVersion") != 1)) {
                throw new Exception("Uppdatera Arctic Link till firmware 1.4.4 för valbart antal effektsteg.");
            }
            if (linkState == null || linkState.optInt("commandVersion") < 2) {
                throw new Exception("Uppdatera Linkens mjukvara för denna inställning via Wi-Fi.");
            }
        }
        // Internet queries refresh state instead of posting a command; query_temperature opens a
        // user temperature request.
        if (TransportRules.query(action)) {
            if (action.equals("query_temperature")) {
                requestCloudTemperature(local, device, false);
            } else {
                refreshCloud(local, device);
            }
            store.transportQuery(local, action, args, remote_command, "internet");
            return;
        }
        // Only stop may be sent while an earlier command is still pending at the Link.
        if (!action.equals("stop") && store.remotePending(local)) {
            throw new Exception("Ett kommando väntar på Arctic Link. Vänta på besked innan nästa ändring. Stopp kan fortfarande skickas.");
        }
        cloud.prepare();
        // Background reads are discarded before the command is saved and posted.
        discardRead();
        JSONObject saved = store.transportStart(local, action, args,
                remote_command, mode);
        long queued = SystemClock.elapsedRealtime();
        // When absent from the body, the bridge and worker stamps fall back to the queue time, and
        // clientPrepareMs becomes 0.
        CommandTimings.begin(saved.getString("id"),
                body.optLong("clientPrepareMs"),
                body.optLong("_bridgeAt", queued),
                body.optLong("_workerAt", queued), queued);
        try {
            JSONObject response = cloud.request("/arctic/devices/" + device + "/commands",
                    new JSONObject().put("commandId", saved.getString("id")).put("command", remote_command));
            CommandTimings.posted(saved.getString("id"),
                    SystemClock.elapsedRealtime());
            // The server must echo the command id; otherwise the command is recorded as unknown by
            // the catch below.
            if (!saved.getString("id").equals(response.optString("commandId"))) throw new Exception("Serversvaret kunde inte kopplas till kommandot.");
            store.transportResult(local, saved.getString("id"), response.getString("status"),
                    "Väntar på Arctic Link. I ECO2 kan det ta upp till 30 minuter när nätet fungerar.", response);
            // Resets the poll time, so the age passed to statusPlan.due in the next scheduled
            // snapshot is the whole wall-clock value.
            polled = 0;
        } catch (Exception exception) {
            // A 4xx answer marks the command rejected with the server's message. Any other failure
            // marks it unknown, and the code sends nothing again on its own.
            boolean rejected = exception instanceof CloudClient.ApiError
                    && ((CloudClient.ApiError) exception).status >= 400
                    && ((CloudClient.ApiError) exception).status < 500;
            store.transportResult(local, saved.getString("id"), rejected ? "rejected" : "unknown",
                    rejected ? exception.getMessage()
                    : "Servermottagning är inte bekräftad. Ingen automatisk omsändning görs.", null);
            throw exception;
        } finally {
            watchCommand(local);
        }
    }
}
