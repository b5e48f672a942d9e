/*
 * Holds one pending request, set when the app opens for a local id and connection mode. A later
 * run with the same id and mode performs at most one temperature read through Reader: bluetooth
 * mode calls bluetooth and internet mode calls internet. Any other mode, or a changed id or mode,
 * drops the request. Reads are throttled per id and mode pair to one per MIN_GAP_MS.
 */
package se.fensara.app;

import java.util.HashMap;
import java.util.Map;

final class AppOpenTemperatureRefresh {
    interface Reader {
        void bluetooth() throws Exception;
        void internet() throws Exception;
    }

    static final long MIN_GAP_MS = 10000;
    private final Map<String, Long> attempts = new HashMap<>();
    private boolean pending;
    private String local = "";
    private String mode = "";

    void opened(String localId, String connectionMode) {
        local = localId;
        mode = connectionMode;
        pending = true;
    }

    boolean pending() {
        return pending;
    }

    void cancel() {
        pending = false;
    }

    boolean run(String localId, String connectionMode, long now, boolean frontEndReady,
                boolean connected, boolean networkWorkBusy, Reader reader) throws Exception {
        if (!pending) return false;
        if (!local.equals(localId) || !mode.equals(connectionMode)) {
            pending = false;
            return false;
        }
        if (!"bluetooth".equals(mode) && !"internet".equals(mode)) {
            pending = false;
            return false;
        }
        // A front end that is not ready, or busy network work, keeps the request pending so a
        // later run retries it.
        if (!frontEndReady || networkWorkBusy) return false;

        // From here the request is consumed, so a missing connection drops it instead of
        // waiting.
        pending = false;
        if (!connected) return false;
        String key = local + "\n" + mode;
        Long previous = attempts.get(key);
        // Example: a read at 5000 blocks one at 12000 (a gap of 7000) but allows one at 16000. A
        // clock that moved back skips the throttle.
        if (previous != null && now >= previous && now - previous < MIN_GAP_MS) return false;
        // The attempt is recorded before the read, so a Reader that throws still counts toward the
        // gap.
        attempts.put(key, now);
        if ("bluetooth".equals(mode)) reader.bluetooth();
        else reader.internet();
        return true;
    }
}
