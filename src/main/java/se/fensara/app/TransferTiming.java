/*
 * Estimates the seconds left in a transfer by extrapolating the elapsed time from the reported
 * percentage.
 */
package se.fensara.app;

final class TransferTiming {
  private volatile long started = -1L;

  void start(long now) { started = now; }

  long remainingSeconds(long now, int progress) {
    var elapsed = now - started;
    // Returns -1 before start, during the first 10 s, or when progress is outside 1 to 99; for
    // example, 20 s at 25 % gives 60 s.
    if (started < 0 || elapsed < 10_000 || progress < 1 || progress >= 100) return -1;
    return Math.max(1, (long) Math.ceil(elapsed * (100.0 - progress) / progress / 1000));
  }
}
