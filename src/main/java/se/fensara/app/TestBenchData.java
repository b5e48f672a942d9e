/*
 * Merges pages of a device's log into a stored state. Each page and row is checked, device seconds
 * since boot become wall-clock milliseconds, and only the MAX newest points are kept. For each
 * boot the state's "after" holds the last accepted sequence and "anchor" the wall-clock time of
 * second zero, so each page must continue the sequence unless it reports a gap. range filters the
 * stored points to a time window.
 */
package se.fensara.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TestBenchData {
  static final int MAX = 10_000;

  static JSONObject empty() throws JSONException {
    // boot 0 never matches a real page, whose boot must be at least 1, so the first merge always
    // starts a new boot.
    return new JSONObject().put("boot", 0).put("after", 0)
        .put("points", new JSONArray()).put("active", false).put("more", false);
  }

  static JSONObject merge(JSONObject previous, JSONObject page, long now) throws Exception {
    if (page.optInt("version") != 1 || page.optInt("intervalSeconds") != 20) {
      throw new Exception("Uppdatera Linken till firmware 1.4.5 för testbänken.");
    }
    long boot = page.getLong("boot"), nowSeconds = page.getLong("nowSeconds");
    long after = page.getLong("after");
    // All three cursor values must fit the unsigned 32-bit range, and boot must be at least 1.
    if (boot < 1 || boot > 0xffff_ffffL || nowSeconds < 0 ||
        nowSeconds > 0xffff_ffffL || after < 0 || after > 0xffff_ffffL) {
      throw new Exception("Ogiltig loggmarkör.");
    }
    boolean sameBoot = boot == previous.optLong("boot");
    // A new boot restarts the sequence checks from 0.
    long lastSequence = sameBoot ? previous.optLong("after") : 0;
    long anchor = sameBoot && previous.has("anchor") ?
        previous.getLong("anchor") : now - nowSeconds * 1000;
    JSONArray incoming = page.getJSONArray("points"), old = previous.getJSONArray("points");
    JSONArray merged = new JSONArray();
    // At most 24 rows per page, and the cursor cannot move back.
    if (incoming.length() > 24 || after < lastSequence) throw new Exception("Ogiltig loggsida.");
    for (int i = 0; i < old.length(); i++) merged.put(old.get(i));
    // -1 lets any first row pass the seconds check when there is no earlier point from this boot.
    long previousSeconds = sameBoot && old.length() > 0 ?
        (old.getJSONArray(old.length() - 1).getLong(0) - anchor) / 1000 : -1;
    if (!sameBoot && old.length() > 0 && incoming.length() > 0) {
      long firstTime = anchor + incoming.getJSONArray(0).getLong(1) * 1000;
      long latestTime = old.getJSONArray(old.length() - 1).getLong(0);
      // For a new boot whose first row would not come after the last stored point, the anchor
      // shifts so that row lands 20 s after it: with latest 1,000,000 and first 990,000 it adds
      // 30,000, giving 1,020,000.
      if (firstTime <= latestTime) anchor += latestTime + 20_000 - firstTime;
    }
    for (int i = 0; i < incoming.length(); i++) {
      JSONArray row = incoming.getJSONArray(i);
      if (row.length() != 8) throw new Exception("Ogiltig loggrad.");
      long sequence = number(row, 0, 1, 0xffff_ffffL);
      long seconds = number(row, 1, 0, nowSeconds);
      long temperature = number(row, 2, -32768, 32767);
      long target = number(row, 3, 500, 3500), powerSteps = number(row, 6, 2, 99),
          status = number(row, 7, 0, 0xff);
      // Columns 4 and 5 may not exceed the power-step count column.
      number(row, 4, 0, powerSteps);
      number(row, 5, 0, powerSteps);
      // The temperature range -4000..8500 is checked only when bit 0 of status is set.
      if ((status & 1) != 0 && (temperature < -4000 || temperature > 8500)) {
        throw new Exception("Ogiltig temperatur.");
      }
      // Each row's sequence must be exactly one more than the previous, and seconds must not go
      // back; only the first row of a gap page may skip ahead. After 41, for example, the next row
      // must be 42.
      if (sequence <= lastSequence || seconds < previousSeconds ||
          ((i > 0 || !page.optBoolean("gap")) && sequence != lastSequence + 1)) {
        throw new Exception("Loggens ordning kunde inte verifieras.");
      }
      // Bit 0x10 marks the first row after a gap or a new boot.
      if (i == 0 && (page.optBoolean("gap") || !sameBoot)) status |= 0x10;
      // Stored row: time in ms, temperature, target, columns 4 and 5, power steps, status, boot,
      // sequence.
      merged.put(new JSONArray().put(anchor + seconds * 1000).put(temperature)
          .put(target).put(row.getInt(4)).put(row.getInt(5)).put(powerSteps)
          .put(status).put(boot).put(sequence));
      lastSequence = sequence;
      previousSeconds = seconds;
    }
    // after must equal the last accepted sequence; for an empty page it must equal the previous
    // cursor.
    if (after != lastSequence) throw new Exception("Loggmarkören stämmer inte.");
    JSONArray result = new JSONArray();
    for (int i = Math.max(0, merged.length() - MAX); i < merged.length(); i++) {
      result.put(merged.get(i));
    }
    // gap stays set once any page has reported it.
    return new JSONObject().put("boot", boot).put("after", after).put("anchor", anchor)
        .put("points", result).put("active", page.optBoolean("active"))
        .put("more", page.optBoolean("more"))
        .put("gap", page.optBoolean("gap") || previous.optBoolean("gap"))
        .put("lastReadAt", now);
  }

  static JSONArray range(JSONObject state, int minutes) throws Exception {
    // 0 means all points; the other values are window lengths in minutes.
    if (minutes != 0 && minutes != 30 && minutes != 120 && minutes != 480) {
      throw new Exception("Ogiltigt tidsintervall.");
    }
    JSONArray points = state.getJSONArray("points"), result = new JSONArray();
    if (points.length() == 0) return result;
    long latest = points.getJSONArray(points.length() - 1).getLong(0);
    // The window ends at the newest point, not the current time: a newest point at 10,000,000 with
    // 30 minutes keeps points from 8,200,000 on.
    long earliest = minutes == 0 ? Long.MIN_VALUE : latest - minutes * 60_000L;
    for (int i = 0; i < points.length(); i++) {
      if (points.getJSONArray(i).getLong(0) >= earliest) result.put(points.get(i));
    }
    return result;
  }

  static long number(JSONArray row, int index, long minimum, long maximum)
      throws Exception {
    // Read as a double so fractions, NaN and infinities can be rejected: 2.5 casts to 2 and fails
    // raw != value.
    double raw = row.getDouble(index);
    long value = (long) raw;
    if (!Double.isFinite(raw) || raw < minimum || raw > maximum || raw != value) {
      throw new Exception("Ogiltigt loggvärde.");
    }
    return value;
  }
}
