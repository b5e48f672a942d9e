/*
 * Tracks one watched command and decides when its next status poll is due. watch arms the first
 * poll 2 s ahead, started moves the deadline forward when a poll begins, and completed either
 * schedules another poll or ends the burst. nextDelay merges that deadline with CommandFollowUp's
 * separate one and returns -1 when neither is set.
 */
package se.fensara.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules a short, finite burst of status polls after a command.
 * Temperature commands receive a longer burst.
 */
final class StatusPollPlan {
    static final long FIRST_MS = 2_000;
    static final long IDLE_MS = 15_000;

    private String command = "";
    /**
     * Action whose burst ended; watch ignores it until reset clears this field.
     */
    private String exhausted = "";
    private boolean temperature;
    private int attempts;
    private long startedAt;
    private long next;

    boolean watching() {
        return !command.isEmpty();
    }

    String command() {
        return command;
    }

    void reset() {
        command = "";
        exhausted = "";
        next = 0;
        attempts = 0;
    }

    /**
     * A repeated watch for the command already being watched keeps its original schedule. When
     * immediate is true the first attempt is counted up front, so a temperature burst then has 11
     * more attempts.
     */
    void watch(String action, long now, boolean immediate) {
        if (action == null || action.isEmpty()
                || (watching() && action.equals(command))
                || action.equals(exhausted)) {
            return;
        }
        command = action;
        temperature = action.startsWith("temperature:");
        attempts = immediate ? 1 : 0;
        startedAt = now;
        next = now + FIRST_MS;
    }

    boolean due(long now, long interval) {
        return watching() && now >= next;
    }

    long remaining(long now) {
        return Math.max(0, next - now);
    }

    static boolean commandDue(JSONObject state, boolean active, boolean controlled, long now)
            throws JSONException {
        return state != null && (!active || controlled) && CommandFollowUp.due(state, now);
    }

    /**
     * Select the nearest wake-up.  Status polling and command follow-up keep
     * separate deadlines.
     */
    long nextDelay(JSONObject state, boolean active, long now, long commandNow)
            throws JSONException {
        // Long.MAX_VALUE marks no deadline. For example, a poll due in 1500 ms and a follow-up due
        // in 800 ms give 800.
        long delay = watching() ? remaining(now) : Long.MAX_VALUE;
        // Command follow-up only counts while active.
        if (active && state != null && CommandFollowUp.active(state)) {
            delay = Math.min(delay, Math.max(0, CommandFollowUp.next(state) - commandNow));
        }
        return delay == Long.MAX_VALUE ? -1 : delay;
    }

    void started(long now) {
        if (watching()) {
            attempts += 1;
            next = now + (temperature ? 10_000 : 2_000);
        }
    }

    /**
     * The burst continues only after a successful poll, below 3 attempts (12 for temperature), and
     * within 120 s of watch. A plain command that succeeds on its third attempt therefore becomes
     * exhausted.
     */
    void completed(long now, boolean success) {
        if (!watching()) return;
        int limit = temperature ? 12 : 3;
        if (success && attempts < limit
                && now - startedAt < 120_000L) {
            next = now + (temperature ? 10_000 : 2_000);
        } else {
            exhausted = command;
            command = "";
        }
    }
}
