package se.fensara.app;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows up the tracked internet command with status reads. The counters live in the command's
 * history entry (automaticReads, manualReads, lastAttemptAt, lastAttemptResult), which Store
 * saves. All times are wall-clock milliseconds.
 */
final class CommandFollowUp {
    /**
     * Waits before each automatic read, counted from the last attempt (or from "at"). They add up
     * to about 32 minutes, so an answer from a Link in ECO2 (up to 30 minutes) is still read.
     */
    private static final long[] GAPS = {2_000, 8_000, 20_000, 90_000, 300_000, 600_000, 900_000};
    static final int AUTOMATIC_LIMIT = GAPS.length;
    static final int MANUAL_LIMIT = 3;
    static final String IN_PROGRESS = "pågår";

    private CommandFollowUp() {}

    /** Same rule as Store.remotePending, except that a final server answer also ends it. */
    private static boolean pending(JSONObject command, long now) {
        return Arrays.asList("submitting", "queued", "unknown").contains(command.optString("status"))
                && !command.optBoolean("resultFinal")
                && now < command.optLong("expiresAt", command.optLong("at") + 2L * 60L * 60L * 1000L);
    }

    /** Forced reads are manual and limited only while the command is pending. */
    static boolean reserve(JSONObject command, long now, boolean forced) throws JSONException {
        if (forced) {
            boolean followed = pending(command, now);
            if (followed && command.optInt("manualReads") >= MANUAL_LIMIT) return false;
            if (followed) command.put("manualReads", command.optInt("manualReads") + 1);
        } else {
            if (!due(command, now)) return false;
            command.put("automaticReads", command.optInt("automaticReads") + 1);
        }
        command.put("lastAttemptAt", now).put("lastAttemptResult", IN_PROGRESS);
        return true;
    }

    static void completed(JSONObject command, long finishedAt, boolean ok) throws JSONException {
        command.put("lastAttemptAt", finishedAt).put("lastAttemptResult", !ok ? "misslyckades"
                : pending(command, finishedAt) ? "inget besked ännu" : "besked mottaget");
    }

    private static boolean running(JSONObject command, long now) {
        return pending(command, now) && command.optInt("automaticReads") < AUTOMATIC_LIMIT;
    }

    static boolean active(JSONObject command) {
        return running(command, System.currentTimeMillis());
    }

    static boolean due(JSONObject command, long now) {
        return running(command, now) && now >= next(command);
    }

    /** Long.MAX_VALUE when no automatic read is left. */
    static long next(JSONObject command) {
        int reads = command.optInt("automaticReads");
        if (reads >= AUTOMATIC_LIMIT) return Long.MAX_VALUE;
        return command.optLong("lastAttemptAt", command.optLong("at")) + GAPS[reads];
    }

    /** inFlight counts only while this command's own read is still marked as running. */
    static JSONObject view(JSONObject command, long now, boolean inFlight) throws JSONException {
        String phase = running(command, now) ? "running" : pending(command, now) ? "paused" : "finished";
        String result = command.optString("lastAttemptResult");
        return new JSONObject().put("phase", phase)
                .put("commandStatus", command.optString("status"))
                .put("automaticReads", command.optInt("automaticReads")).put("automaticLimit", AUTOMATIC_LIMIT)
                .put("manualReads", command.optInt("manualReads")).put("manualLimit", MANUAL_LIMIT)
                .put("lastAttemptAt", command.optLong("lastAttemptAt"))
                .put("lastAttemptResult", result)
                .put("inFlight", inFlight && IN_PROGRESS.equals(result));
    }
}
