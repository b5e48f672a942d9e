/*
 * Checks three small parts of status polling, passing every time in by hand so no test waits on a
 * clock. StatusPollPlan decides when a watched read is due, when a watch ends, and how long to
 * sleep before the read or a queued internet command's follow-up. AsyncStatusReads runs one read
 * at a time on a worker and hands the answer to an owner; both are plain lists here, which the
 * test drains itself. AppOpenTemperatureRefresh makes at most one read for each opening of a
 * device.
 */
package se.fensara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusPollRulesTest {
    @Test
    public void pollPlanSpacesLimitsAndEndsItsReads() throws Exception {
        StatusPollPlan plan = new StatusPollPlan();
        // With no command and nothing watched there is nothing to wake for, and -1 signals that.
        assertEquals(-1, plan.nextDelay(null, true, 0, 0));
        plan.watch("temperature:r1", 1_000, false);
        // The first read of a watch is due 2 000 ms after the watch began: 1 000 + 2 000 = 3 000,
        // so 2 999 is still too early.
        assertFalse(plan.due(2_999, 0));
        assertTrue(plan.due(3_000, 0));
        int reads = 0;
        // Reads go every 10 s from 3 000 until the plan stops watching by itself; twelve complete,
        // the last one starting at 113 000.
        for (long now = 3_000; plan.watching(); now += 10_000, reads++) {
            plan.started(now);
            // A running read keeps the next one from being due.
            assertFalse(plan.due(now + 9_999, 0));
            plan.completed(now + 500, true);
        }
        assertEquals(12, reads);
        plan.watch("temperature:r1", 200_000, false);
        assertFalse("a used-up request is not watched again", plan.watching());

        plan.reset();
        // With true, an immediate read counts as done, so the watch ends after the two reads
        // below, the second started 2 000 ms after the first completed.
        plan.watch("status", 0, true);
        plan.started(2_000);
        plan.completed(2_100, true);
        assertTrue(plan.watching());
        plan.started(4_100);
        plan.completed(4_200, true);
        assertFalse("an immediate read counts as the first of three", plan.watching());

        plan.reset();
        plan.watch("status", 0, false);
        plan.started(2_000);
        // A failed read ends the watch at once rather than being tried again.
        plan.completed(2_100, false);
        assertFalse(plan.watching());
        plan.reset();
        plan.watch("temperature:r2", 0, false);
        // The limit is reached here even though this is the watch's first read.
        plan.started(119_000);
        plan.completed(120_000, true);
        assertFalse("two minutes at most", plan.watching());
    }

    @Test
    public void planWakesForTheNearerOfItsReadAndTheCommandFollowUp() throws Exception {
        long at = System.currentTimeMillis();
        JSONObject command = new JSONObject().put("id", "c1").put("at", at).put("status", "queued")
                .put("transport", "internet").put("expiresAt", at + 7_200_000L);
        StatusPollPlan plan = new StatusPollPlan();
        // A queued internet command is followed up 2 000 ms after its at time. False as the second
        // argument turns that follow-up off, and once the time has passed the delay is 0 rather
        // than negative.
        assertEquals(2_000, plan.nextDelay(command, true, 0, at));
        assertEquals(-1, plan.nextDelay(command, false, 0, at));
        assertEquals(0, plan.nextDelay(command, true, 0, at + 5_000));
        plan.watch("temperature:r1", 0, false);
        // The read watched from 0 is due at 2 000. Measured from 1 500 it is 500 ms off, nearer
        // than the command's 2 000; with the command off, the read alone gives 2 000.
        assertEquals(500, plan.nextDelay(command, true, 1_500, at));
        assertEquals(2_000, plan.nextDelay(command, false, 0, at));

        assertFalse(StatusPollPlan.commandDue(null, false, false, at + 2_000));
        // The follow-up is due exactly at at + 2 000, not a millisecond before.
        assertFalse(StatusPollPlan.commandDue(command, false, false, at + 1_999));
        assertTrue(StatusPollPlan.commandDue(command, false, false, at + 2_000));
        // An open manual temperature request holds the command back; an automatic one does not.
        assertFalse(StatusPollPlan.commandDue(command, true, false, at + 2_000));
        assertTrue(StatusPollPlan.commandDue(command, true, true, at + 2_000));
    }

    /**
     * Counts its runs and cancels and throws when it has no value, so a test can see which path
     * AsyncStatusReads took.
     */
    private static final class Read implements AsyncStatusReads.Request {
        final JSONObject value;
        int executed, cancelled;

        Read(JSONObject value) { this.value = value; }

        @Override public JSONObject execute() throws Exception {
            executed++;
            if (value == null) throw new Exception("nere");
            return value;
        }

        @Override public void cancel() { cancelled++; }
    }

    /**
     * Runs queued tasks in order, including any that a task adds while it runs.
     */
    private static void drain(List<Runnable> queue) {
        while (!queue.isEmpty()) queue.remove(0).run();
    }

    @Test
    public void asyncReadsRunOneAtATimeAndDropSupersededResults() throws Exception {
        List<Runnable> worker = new ArrayList<>(), owner = new ArrayList<>();
        List<Object> results = new ArrayList<>();
        AsyncStatusReads reads = new AsyncStatusReads(worker::add, owner::add);
        // The callback sees the read finished, so it may start the next one.
        AsyncStatusReads.Result result = (value, error) -> results.add(reads.busy() ? "busy" : error == null ? value : error.getMessage());

        JSONObject answer = new JSONObject().put("deviceId", "AL-1");
        assertTrue(reads.start(new Read(answer), result));
        // A second start while the first read is still open is refused.
        assertFalse(reads.start(new Read(answer), result));
        drain(worker);
        assertTrue("busy until the owner applies the answer", reads.busy());
        drain(owner);
        assertFalse(reads.busy());
        assertTrue(reads.start(new Read(null), result));
        drain(worker);
        drain(owner);
        // The failing read reaches the callback as its exception's message, after the first read's
        // answer.
        assertEquals(List.of(answer, "nere"), results);

        Read discarded = new Read(answer);
        long generation = reads.generation();
        reads.start(discarded, result);
        // Discarding moves to a new generation: the running read is cancelled and its answer never
        // reaches the callback, so results stays at two.
        reads.discard();
        assertFalse(reads.busy());
        assertEquals(generation + 1, reads.generation());
        drain(worker);
        drain(owner);
        assertEquals(1, discarded.cancelled);
        assertEquals(2, results.size());

        Read closed = new Read(answer);
        reads.start(closed, result);
        // Closing before the worker runs keeps the read from executing; afterwards start refuses
        // and queues nothing.
        reads.close();
        drain(worker);
        drain(owner);
        assertEquals(0, closed.executed);
        assertFalse(reads.start(new Read(answer), result));
        assertTrue(worker.isEmpty());
        assertEquals(2, results.size());
    }

    @Test
    public void appOpenRefreshReadsOnceWhenReadyAndNotTooOften() throws Exception {
        AppOpenTemperatureRefresh refresh = new AppOpenTemperatureRefresh();
        List<String> reads = new ArrayList<>();
        AppOpenTemperatureRefresh.Reader reader = new AppOpenTemperatureRefresh.Reader() {
            @Override public void bluetooth() { reads.add("bluetooth"); }
            @Override public void internet() { reads.add("internet"); }
        };
        // run does nothing for a device until opened has been called for it.
        assertFalse(refresh.run("a", "internet", 100_000, true, true, false, reader));
        refresh.opened("a", "internet");
        // With the fourth argument false, nothing is read either.
        assertFalse(refresh.run("a", "internet", 100_000, false, true, false, reader));
        // With the sixth argument true, run reads nothing yet keeps the open pending for a later
        // call.
        assertFalse(refresh.run("a", "internet", 100_000, true, true, true, reader));
        assertTrue("waits while the page or the network is busy", refresh.pending());
        // The pending open is read over its transport at 100 000, which starts the throttle.
        assertTrue(refresh.run("a", "internet", 100_000, true, true, false, reader));
        assertFalse(refresh.pending());
        refresh.opened("a", "internet");
        // At 9 999 ms after that read, the next open is throttled and dropped.
        assertFalse(refresh.run("a", "internet", 109_999, true, true, false, reader));
        assertFalse("a throttled refresh is dropped", refresh.pending());
        refresh.opened("a", "internet");
        assertTrue("a clock that went back is not throttled", refresh.run("a", "internet", 50_000, true, true, false, reader));
        refresh.opened("a", "bluetooth");
        // The bluetooth read at the same 50 000 is not held back by the internet read just made.
        assertTrue(refresh.run("a", "bluetooth", 50_000, true, true, false, reader));

        refresh.opened("a", "internet");
        // An open counts only for its own device, and an sms link is never read. With the fifth
        // argument false, the open is dropped rather than kept pending.
        assertFalse(refresh.run("b", "internet", 200_000, true, true, false, reader));
        refresh.opened("a", "sms");
        assertFalse(refresh.run("a", "sms", 200_000, true, true, false, reader));
        refresh.opened("a", "internet");
        assertFalse(refresh.run("a", "internet", 200_000, true, false, false, reader));
        assertFalse(refresh.pending());
        // Only the three runs that returned true reached the reader, in order.
        assertEquals(List.of("internet", "internet", "bluetooth"), reads);
    }
}
