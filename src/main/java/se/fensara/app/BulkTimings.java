/*
 * Keeps process-wide counters for binary update blocks: bulkChunk reports each block's size and
 * elapsed time through block(), enabling transfer mode clears them with reset(), and report()
 * formats a summary. All three methods synchronize on the class, so updates and reads never see a
 * half-applied change.
 */
package se.fensara.app;

import java.util.Locale;

/** Timing statistics for binary transfer blocks. */
final class BulkTimings {
  private static long blocks;
  private static long bytes;
  private static long failures;
  private static long totalMilliseconds;
  private static long maximumMilliseconds;

  static synchronized void reset() {
    blocks = 0;
    bytes = 0;
    failures = 0;
    totalMilliseconds = 0;
    maximumMilliseconds = 0;
  }

  /**
   * Failures add only to the failure count; a negative elapsed time adds zero to the total.
   */
  static synchronized void block(int size, long milliseconds, boolean acknowledged) {
    if (acknowledged) {
      blocks++;
      bytes += size;
      totalMilliseconds += Math.max(0, milliseconds);
      maximumMilliseconds = Math.max(maximumMilliseconds, milliseconds);
    } else {
      failures++;
    }
  }

  /**
   * The mean is total time divided by acknowledged blocks, for example 150 ms over 3 blocks gives
   * 50.0; the Swedish locale prints it as "50,0 ms".
   */
  static synchronized String report() {
    if (blocks == 0 && failures == 0) {
      return "Ingen binär överföring har mätts sedan appen startades.";
    }
    return "Kvitterade block: "
        + blocks
        + "\nÖverförda blockbyte: "
        + bytes
        + "\nMisslyckade blockförsök: "
        + failures
        + "\nBlock inklusive kryptering och kvittens, medel: "
        + String.format(Locale.forLanguageTag("sv-SE"), "%.1f ms", blocks == 0 ? 0.0 : totalMilliseconds / (double) blocks)
        + "\nLängsta block: "
        + maximumMilliseconds
        + " ms\nTotalsumman inkluderar eventuella omstarter av överföringen.";
  }
}
