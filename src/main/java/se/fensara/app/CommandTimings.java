/*
 * Records stage timestamps for recent internet commands, keyed by id, and renders them as a
 * Swedish text report. begin opens a trace and keeps only the six newest. posted, statusRead,
 * readFinished, receipt, shown and followup update it later. Updates for an unknown or evicted id
 * are ignored, and each accepted update clears the cached report. The guards enforce order: a
 * receipt needs a finished POST and rising times, reads stop counting once a receipt is applied,
 * and shown needs a receipt. All methods synchronize on the class.
 */
package se.fensara.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

final class CommandTimings {
    private static final int LIMIT = 6;
    /**
     * Insertion order makes the first key the oldest; calling begin again with an existing id
     * replaces its trace but keeps its original position.
     */
    private static final LinkedHashMap<String, Trace> traces = new LinkedHashMap<>();
    /**
     * Null means the report must be rebuilt.
     */
    private static String cached;

    /**
     * A value of -1 means the stage has not happened yet, and report shows such durations as
     * "väntar".
     */
    private static final class Trace {
        long prepare;
        long received;
        long worker;
        long postStart;
        long postEnd = -1;
        int statusReads;
        long readStart = -1;
        long readEnd = -1;
        long applied = -1;
        long shown = -1;
        long server = -1;
        String status = "väntar";
        String followup = "Inte startad";
        String lastAttempt = "Inget försök";
    }

    static synchronized void begin(String id, long prepare, long received, long worker, long postStart) {
        Trace trace = new Trace();
        // The app preparation time is clamped to 0 to 30 000.
        trace.prepare = Math.max(0, Math.min(prepare, 30_000));
        trace.received = received;
        trace.worker = worker;
        trace.postStart = postStart;
        traces.put(id, trace);
        while (traces.size() > LIMIT) traces.remove(traces.keySet().iterator().next());
        cached = null;
    }

    static synchronized void posted(String id, long time) {
        Trace trace = traces.get(id);
        // Only the first POST completion is kept.
        if (trace != null && trace.postEnd < 0) {
            trace.postEnd = time;
            cached = null;
        }
    }

    static synchronized void statusRead(String id) {
        Trace trace = traces.get(id);
        // Status reads are counted only until a receipt is applied.
        if (trace != null && trace.applied < 0) {
            ++trace.statusReads;
            cached = null;
        }
    }

    static synchronized void readFinished(String id, long start, long end) {
        Trace trace = traces.get(id);
        // Each finished read overwrites the previous one, so the trace holds the latest read until
        // a receipt arrives.
        if (trace != null && trace.applied < 0 && end >= start) {
            trace.readStart = start;
            trace.readEnd = end;
            cached = null;
        }
    }

    static synchronized void receipt(String id, String status, long start, long end, long applied, long server) {
        Trace trace = traces.get(id);
        // Only the first receipt counts, and only with status accepted or rejected and times in
        // order. With postEnd 1000, start 1200, end 1500 and applied 1520 it is stored; with start
        // 900 it is ignored.
        if (trace == null || trace.applied >= 0
                || (!status.equals("accepted") && !status.equals("rejected"))
                || trace.postEnd < 0 || start < trace.postEnd || end < start || applied < end) return;
        trace.readStart = start;
        trace.readEnd = end;
        trace.applied = applied;
        trace.server = server;
        trace.status = status;
        cached = null;
    }

    static synchronized void shown(String id, long time) {
        Trace trace = traces.get(id);
        if (trace != null && trace.applied >= 0 && trace.shown < 0 && time >= trace.applied) {
            trace.shown = time;
            cached = null;
        }
    }

    static synchronized void followup(String id, JSONObject state) {
        Trace trace = traces.get(id);
        if (trace == null) return;
        String phase = state.optString("phase");
        // commandStatus replaces the status when present. followup is not gated by a receipt, so
        // it can also change an applied status.
        trace.status = state.optString("commandStatus", trace.status);
        // "running" and "paused" map to their own words, and any other phase, including a missing
        // one, reads as finished. Missing counts show as 0.
        trace.followup = (phase.equals("running") ? "pågår" : phase.equals("paused") ? "pausad" : "avslutad")
                + " · " + state.optInt("automaticReads") + "/" + state.optInt("automaticLimit") + " automatiska GET, "
                + state.optInt("manualReads") + "/" + state.optInt("manualLimit") + " manuella GET";
        long last = state.optLong("lastAttemptAt");
        // A missing or zero lastAttemptAt reads as no attempt. A stored result of "pågår" while
        // nothing is in flight is reported as an interrupted attempt.
        trace.lastAttempt = last == 0 ? "Inget försök"
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.forLanguageTag("sv-SE")).format(new Date(last))
                + " · " + (state.optBoolean("inFlight") ? "GET pågår"
                : state.optString("lastAttemptResult").equals("pågår") ? "försöket avbrutet eller appen stängdes"
                : state.optString("lastAttemptResult"));
        cached = null;
    }

    private static String seconds(long milliseconds) {
        // The Swedish locale uses a decimal comma, so 1234 ms prints as "1,234 s".
        return milliseconds < 0 ? "väntar"
                : String.format(Locale.forLanguageTag("sv-SE"), "%.3f s", milliseconds / 1000.0);
    }

    /**
     * Traces are numbered oldest first, and each duration is the gap between consecutive stamps.
     * The total adds prepare to shown - received, so prepare 200, received 10000 and shown 12500
     * give "2,700 s".
     */
    static synchronized String report() {
        if (cached != null) return cached;
        if (traces.isEmpty()) return "Inga internetkommandon har mätts sedan appen startades.";
        StringBuilder builder = new StringBuilder();
        int number = 0;
        for (Trace trace : traces.values()) {
            builder.append("Prov ").append(++number).append(" · ").append(trace.status).append('\n');
            builder.append("Status GET-försök före kvittens: ").append(trace.statusReads).append('\n');
            builder.append("Uppföljning: ").append(trace.followup).append('\n');
            builder.append("Senaste statusförsök: ").append(trace.lastAttempt).append('\n');
            builder.append("Link-kvittens bekräftar inte att värmaren fysiskt är igång.\n");
            builder.append("Appförberedelse: ").append(seconds(trace.prepare)).append('\n');
            builder.append("Android-kö: ").append(seconds(trace.worker - trace.received)).append('\n');
            builder.append("Lokal förberedelse: ").append(seconds(trace.postStart - trace.worker)).append('\n');
            builder.append("HTTP-sändning/svar: ")
                    .append(seconds(trace.postEnd < 0 ? -1 : trace.postEnd - trace.postStart)).append('\n');
            builder.append("Efter POST till sista statusläsning: ")
                    .append(seconds(trace.readStart < 0 ? -1 : trace.readStart - trace.postEnd)).append('\n');
            builder.append("Sista statushämtningen: ")
                    .append(seconds(trace.readEnd < 0 ? -1 : trace.readEnd - trace.readStart)).append('\n');
            builder.append("Återföring och sparande: ")
                    .append(seconds(trace.applied < 0 ? -1 : trace.applied - trace.readEnd)).append('\n');
            builder.append("Till visad kvittens: ")
                    .append(seconds(trace.shown < 0 ? -1 : trace.shown - trace.applied)).append('\n');
            builder.append("Totalt från tryckning: ")
                    .append(seconds(trace.shown < 0 ? -1 : trace.prepare + trace.shown - trace.received)).append('\n');
            builder.append("Serverkö till Link-kvittens: ").append(seconds(trace.server))
                    .append(" (överlappar ovanstående)\n\n");
        }
        return cached = builder.toString();
    }
}
