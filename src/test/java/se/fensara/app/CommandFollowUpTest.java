/*
 * Tests CommandFollowUp, which schedules status reads for a sent command stored as a JSONObject.
 * Its counters and times are written back into that object by reserve and completed. view reports
 * the phase, the last result and the counts. Reads are reserved before they run and completed
 * afterwards, and automatic reads stop after a limit or once the command is final or expired.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandFollowUpTest {
    /**
     * Builds a queued internet command whose server expiry is two hours after its send time.
     */
    private static JSONObject command(long at, String status) throws Exception {
        return new JSONObject().put("id", "c1").put("at", at).put("status", status)
                .put("transport", "internet").put("expiresAt", at + 7_200_000L);
    }

    @Test
    public void automaticReadsAreSpreadThenPauseAndManualReadsAreLimited() throws Exception {
        long at = System.currentTimeMillis();
        JSONObject command = command(at, "queued");
        assertTrue(CommandFollowUp.active(command));
        // The first automatic read falls 2,000 ms after the send time, and a reservation one
        // millisecond early is refused.
        assertEquals(at + 2_000, CommandFollowUp.next(command));
        assertFalse(CommandFollowUp.due(command, at + 1_999));
        assertFalse(CommandFollowUp.reserve(command, at + 1_999, false));

        long now = at;
        // Each round reserves at the due time, sees the read in flight, and completes it 500 ms
        // later, raising automaticReads by one.
        for (int read = 1; read <= CommandFollowUp.AUTOMATIC_LIMIT; read++) {
            now = CommandFollowUp.next(command);
            assertTrue(CommandFollowUp.due(command, now));
            assertTrue(CommandFollowUp.reserve(command, now, false));
            // The reservation moves next forward, so a second automatic read cannot start.
            assertFalse(CommandFollowUp.reserve(command, now, false));
            JSONObject view = CommandFollowUp.view(command, now, true);
            assertEquals("pågår", view.getString("lastAttemptResult"));
            assertTrue(view.getBoolean("inFlight"));
            now += 500;
            CommandFollowUp.completed(command, now, true);
            assertEquals(read, CommandFollowUp.view(command, now, false).getInt("automaticReads"));
        }
        // The last automatic read comes after the 30 minutes an ECO2 answer may take.
        assertTrue(now - at > 30 * 60_000L);

        // After the limit the command is paused rather than finished. It is no longer active,
        // never due, and next returns Long.MAX_VALUE.
        JSONObject paused = CommandFollowUp.view(command, now, true);
        assertEquals("paused", paused.getString("phase"));
        assertEquals("queued", paused.getString("commandStatus"));
        assertEquals(CommandFollowUp.AUTOMATIC_LIMIT, paused.getInt("automaticLimit"));
        assertEquals("inget besked ännu", paused.getString("lastAttemptResult"));
        assertFalse(paused.getBoolean("inFlight"));
        assertFalse(CommandFollowUp.active(command));
        assertFalse(CommandFollowUp.due(command, now + 3_600_000L));
        assertEquals(Long.MAX_VALUE, CommandFollowUp.next(command));
        assertFalse(CommandFollowUp.reserve(command, now + 3_600_000L, false));

        // Manual reads still work while paused, one per distinct time now + read, up to
        // MANUAL_LIMIT. lastAttemptAt records the last accepted one, now + MANUAL_LIMIT.
        for (int read = 1; read <= CommandFollowUp.MANUAL_LIMIT; read++)
            assertTrue(CommandFollowUp.reserve(command, now + read, true));
        assertFalse(CommandFollowUp.reserve(command, now + 10, true));
        JSONObject manual = CommandFollowUp.view(command, now + 10, false);
        assertEquals(CommandFollowUp.MANUAL_LIMIT, manual.getInt("manualReads"));
        assertEquals(CommandFollowUp.AUTOMATIC_LIMIT, manual.getInt("automaticReads"));
        assertEquals(now + CommandFollowUp.MANUAL_LIMIT, manual.getLong("lastAttemptAt"));
    }

    @Test
    public void finishedWhenFinalOrExpired() throws Exception {
        long at = System.currentTimeMillis();
        JSONObject command = command(at, "queued");
        // Reserving at exactly at + 2,000 is allowed.
        assertTrue(CommandFollowUp.reserve(command, at + 2_000, false));
        // The status is set before completed so that the completed read sees a final answer.
        command.put("status", "accepted");
        CommandFollowUp.completed(command, at + 2_500, true);
        JSONObject view = CommandFollowUp.view(command, at + 2_500, false);
        assertEquals("finished", view.getString("phase"));
        assertEquals("accepted", view.getString("commandStatus"));
        assertEquals("besked mottaget", view.getString("lastAttemptResult"));
        assertFalse(CommandFollowUp.active(command));
        assertFalse(CommandFollowUp.due(command, at + 60_000));
        // A user refresh still reads, but a finished command no longer counts manual reads.
        assertTrue(CommandFollowUp.reserve(command, at + 60_000, true));
        assertEquals(0, CommandFollowUp.view(command, at + 60_000, false).getInt("manualReads"));

        // resultFinal ends following even while the status is unknown.
        JSONObject lost = command(at, "unknown").put("resultFinal", true);
        assertEquals("finished", CommandFollowUp.view(lost, at, false).getString("phase"));

        // Without a server expiry the command is followed for two hours after "at".
        JSONObject old = command(at, "submitting");
        old.remove("expiresAt");
        // The fallback expiry is at + 7,200,000 ms: one millisecond before, the command is
        // running, and at that instant it is finished.
        assertEquals("running", CommandFollowUp.view(old, at + 7_199_999L, false).getString("phase"));
        assertEquals("finished", CommandFollowUp.view(old, at + 7_200_000L, false).getString("phase"));
        assertFalse(CommandFollowUp.due(old, at + 7_200_000L));

        JSONObject failed = command(at, "queued");
        assertTrue(CommandFollowUp.reserve(failed, at + 2_000, false));
        // A failed read moves the next automatic read to 8,000 ms after the failure, here at +
        // 11,000.
        CommandFollowUp.completed(failed, at + 3_000, false);
        assertEquals("misslyckades", CommandFollowUp.view(failed, at + 3_000, false).getString("lastAttemptResult"));
        assertEquals(at + 3_000 + 8_000, CommandFollowUp.next(failed));
    }
}
