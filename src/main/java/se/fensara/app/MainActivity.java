/*
 * Hosts the page in a WebView and connects it to the back ends through the FensaraNative bridge.
 * The page posts JSON calls, and each is queued on the single worker thread, so calls run one at a
 * time in posting order. Answers and pushes go back by evaluating window.fensaraReceive on the UI
 * thread. Lifecycle callbacks start and stop the back ends' foreground work, and the resumed and
 * ready flags gate the periodic state pushes. Sign-in callbacks arrive as intents and are finished
 * on the worker. File exports carry their bytes across an ACTION_CREATE_DOCUMENT round trip.
 */
package se.fensara.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The app's one screen: a WebView with the page in assets and one JavaScript bridge. Every bridge
 * call that touches the back ends runs on the single worker, which is also ConnectionBackend's
 * owner executor.
 */
public final class MainActivity extends Activity {
    /**
     * Request code for the document picker; onActivityResult ignores every other code.
     */
    private static final int EXPORT = 1;
    /**
     * One thread, so back-end calls never overlap and each sees the effects of the calls before
     * it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ArcticBluetooth ble;
    private FirmwareUpdater updater;
    private ConnectionBackend backend;
    private AppUpdates updates;
    private StoreBilling billing;
    private TestBenchStore bench;
    private WebView web;
    /**
     * Volatile because the polling condition reads these flags off the UI thread, while the UI
     * thread writes resumed and the worker writes ready.
     */
    private volatile boolean resumed, ready;
    /**
     * Set on the UI thread when the picker opens and cleared in onActivityResult.
     */
    private String exportId;
    private byte[] exportBytes;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ble = new ArcticBluetooth(this);
        updater = new FirmwareUpdater(this, ble);
        backend = new ConnectionBackend(this, ble, updater);
        // Polls only while the activity is resumed and the page has called ready; each tick pushes
        // an unscheduled state.
        backend.polling(worker, () -> resumed && ready, () -> push("state", state(false)));
        // An update job that ends after onDestroy finds the worker shut down and pushes nothing.
        updater.onWorkChanged(() -> {
            if (!worker.isShutdown()) worker.execute(() -> push("state", state(false)));
        });
        updates = new AppUpdates(this, new AppUpdates.Host() {
            // App updates are held back while a firmware update is busy.
            @Override public boolean canUpdate() { return !updater.busy(); }
            @Override public void changed(JSONObject status) { push("appUpdate", status); }
        });
        billing = new StoreBilling(this, backend, worker, new StoreBilling.Host() {
            @Override public boolean foreground() { return resumed; }
            @Override public void changed(JSONObject view) { push("billing", view); }
        });
        bench = new TestBenchStore(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // The page calls this object as FensaraNative.post.
        web.addJavascriptInterface(new Bridge(), "FensaraNative");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        List<String> missing = new ArrayList<>();
        // Only permissions not yet granted are requested, all in one request; nothing is requested
        // when all are held.
        for (String permission : new String[]{Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 0);
        // The intent that started the activity may already carry a sign-in callback; onNewIntent
        // handles the ones that arrive while the activity exists.
        login(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        login(intent);
    }

    /** The browser hands the sign-in answer back as fensara://auth?code=…&state=…. */
    private void login(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // Any other scheme, or no data at all, is ignored, so ordinary launches do nothing here.
        if (data == null || !"fensara".equals(data.getScheme())) return;
        worker.execute(() -> {
            try {
                // Runs on the worker because it does network I/O; a failed exchange reaches the
                // page as an error push.
                backend.cloud.completeLogin(data.toString());
                push("state", state(false));
            } catch (Exception error) {
                push("error", message(error));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        backend.foregroundRefresh();
        updates.foreground();
        billing.resume();
    }

    @Override
    protected void onPause() {
        // Cleared first, so a poll tick during the pause already finds the gate closed.
        resumed = false;
        updater.background();
        backend.leaveBluetooth();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Back ends close before the worker shuts down. Tasks already queued still run, but new
        // execute calls would be rejected, which the update callback checks for.
        backend.close();
        updates.close();
        billing.close();
        updater.destroy();
        worker.shutdown();
        web.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, and results that arrive with no export pending.
        if (request != EXPORT || exportId == null) return;
        String id = exportId;
        byte[] bytes = exportBytes;
        // Cleared before the write, so the bytes are not kept once this result is handled.
        exportId = null;
        exportBytes = null;
        // A cancelled picker, or one that returns no Uri, gives the page a failed answer.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            answer(id, null, "Exporten avbröts.");
            return;
        }
        // The file write runs on the worker, off the UI thread.
        worker.execute(() -> {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                out.write(bytes);
                answer(id, new JSONObject().put("saved", data.getData().toString()), null);
            } catch (Exception error) {
                answer(id, null, "Filen kunde inte sparas.");
            }
        });
    }

    private static String message(Exception error) {
        return error.getMessage() == null ? "Något gick fel. Försök igen." : error.getMessage();
    }

    /** The page's state: the back ends' snapshot with the firmware status of the selected Link. */
    private JSONObject state(boolean scheduled) {
        try {
            JSONObject state = backend.snapshot(scheduled);
            // An error in either snapshot, such as a missing id, yields an empty object instead of
            // failing the caller.
            return state.put("firmware", updater.snapshot(state.getString("id")));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    private void toPage(JSONObject message) {
        // The message is JSON, so its text is a valid JavaScript object literal as the argument.
        String script = "window.fensaraReceive(" + message + ")";
        // evaluateJavascript runs on the UI thread. The isDestroyed check keeps answers that
        // arrive late from touching the destroyed WebView.
        runOnUiThread(() -> { if (!isDestroyed()) web.evaluateJavascript(script, null); });
    }

    private void push(String kind, Object value) {
        try {
            // Pushes carry a kind and no id; answers carry the id the page sent.
            toPage(new JSONObject().put("push", kind).put("value", value));
        } catch (Exception ignored) {
        }
    }

    private void answer(String id, Object result, String error) {
        try {
            // ok is true exactly when there is no error; a missing result or error is sent as JSON
            // null.
            toPage(new JSONObject().put("id", id).put("ok", error == null)
                    .put("result", result == null ? JSONObject.NULL : result)
                    .put("error", error == null ? JSONObject.NULL : error));
        } catch (Exception ignored) {
        }
    }

    private final class Bridge {
        /** The page posts {id, method, payload}; the answer comes back through fensaraReceive. */
        @JavascriptInterface
        public void post(String text) {
            // Taken when the call arrives; _workerAt is added when the task starts, so the two
            // show the wait in the queue.
            long bridgeAt = SystemClock.elapsedRealtime();
            String id = "";
            try {
                JSONObject call = new JSONObject(text);
                id = call.optString("id");
                String method = call.getString("method");
                JSONObject payload = call.optJSONObject("payload");
                // A missing payload becomes an empty object, so methods can read body without null
                // checks.
                JSONObject body = (payload == null ? new JSONObject() : payload).put("_bridgeAt", bridgeAt);
                // Copied into a local that never changes, for the lambda, because id is reassigned
                // above.
                String reply = id;
                worker.execute(() -> {
                    try {
                        body.put("_workerAt", SystemClock.elapsedRealtime());
                        Object result = call(reply, method, body);
                        // A null result means the method sends its answer later itself.
                        if (result != null) answer(reply, result, null);
                    } catch (Exception error) {
                        answer(reply, null, message(error));
                    }
                });
            } catch (Exception error) {
                // Reached when the text is not JSON or lacks a method. id is whatever was read
                // before the failure, and empty when the text was not JSON.
                answer(id, null, "Ogiltigt anrop.");
            }
        }
    }

    /** Runs on the worker. A null result means the answer is sent later. */
    private Object call(String id, String method, JSONObject body) throws Exception {
        Store store = new Store(this);
        // local is the selected Link's id, read before the switch, so a select call changes it
        // only for later calls.
        String local = store.read().getString("id");
        switch (method) {
            // ready opens the polling gate. Like state, it answers with state(true), while pushes
            // use false.
            case "ready": ready = true; return state(true);
            case "state": return state(true);
            // addDevice, configure and select all go through selected, which resets the per-Link
            // back-end state.
            case "addDevice": store.addDevice(body); return selected();
            case "configure": store.configure(body); return selected();
            case "select": store.select(body.getString("deviceId")); return selected();
            // Methods that break here return the unscheduled state at the end.
            case "saveUi": store.saveUi(body); break;
            case "adminName": store.adminName(body); break;
            case "clearHistory": store.clearHistory(); break;
            case "followExplained": store.markFollowExplained(); break;
            case "send": backend.send(body); break;
            case "connection": return backend.request(body.getString("action"), body);
            case "forgetPairing": backend.invalidate(local); break;
            case "login": {
                String address = backend.cloud.loginAddress();
                // Posted to the UI thread; the address is also returned to the page.
                runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))
                        .addCategory(Intent.CATEGORY_BROWSABLE)));
                return new JSONObject().put("address", address);
            }
            case "logout": backend.cloud.logout(); backend.selected(); break;
            case "claim": return backend.cloud.claim(body.getString("text"));
            case "update": return updater.request(body.getString("action"), local, body);
            case "updateDiagnostics": return new JSONObject().put("text", FirmwareUpdateDiagnostics.report(
                    updater.snapshot(local), BuildConfig.VERSION_NAME, BuildConfig.FLAVOR));
            case "appUpdate":
                // Update actions run on the UI thread and answer from there. An action that
                // matches none of the three still answers with the status.
                runOnUiThread(() -> {
                    try {
                        String action = body.getString("action");
                        if (action.equals("check")) updates.check(true);
                        else if (action.equals("prompted")) updates.prompted(body.getInt("code"), body.getString("phase"));
                        else if (action.equals("install")) updates.install(body.getInt("code"));
                        answer(id, updates.status(), null);
                    } catch (Exception error) {
                        answer(id, null, message(error));
                    }
                });
                return null;
            case "billing":
                // Billing answers through the callback whenever it finishes.
                billing.request(body.getString("method"), body, (result, error) -> answer(id, result, error));
                return null;
            case "benchRead": {
                // The saved boot and after values go to readTestBenchPage, and its page is merged
                // into the stored data before the view is built.
                JSONObject saved = bench.read(local);
                bench.merge(local, backend.readTestBenchPage(local, new JSONObject()
                        .put("boot", saved.optLong("boot")).put("after", saved.optLong("after"))));
                return bench.view(local, body.optInt("minutes"));
            }
            case "benchView": return bench.view(local, body.optInt("minutes"));
            case "benchExport": {
                String format = body.getString("format");
                JSONObject device = store.read();
                // Bytes are rendered on the worker; only the picker runs on the UI thread. Any
                // format other than pdf gets the PNG type.
                byte[] bytes = TestBenchExporter.render(TestBenchData.range(bench.read(local), body.optInt("minutes")),
                        device.getJSONObject("config").getString("name"), format);
                runOnUiThread(() -> {
                    exportId = id;
                    exportBytes = bytes;
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(format.equals("pdf") ? "application/pdf" : "image/png")
                            .putExtra(Intent.EXTRA_TITLE, "testbank." + format), EXPORT);
                });
                return null;
            }
            case "receiptShown": CommandTimings.shown(body.getString("commandId"), SystemClock.elapsedRealtime()); break;
            // Unknown methods answer with an error instead of being ignored.
            default: throw new Exception("Okänd åtgärd.");
        }
        return state(false);
    }

    /** A new selection drops what belonged to the previous Link. */
    private JSONObject selected() {
        // Runs for addDevice and configure as well, not only for select.
        backend.selected();
        billing.invalidate();
        return state(false);
    }
}
