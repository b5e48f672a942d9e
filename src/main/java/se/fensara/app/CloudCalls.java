/*
 * Counts HTTP attempts per kind in static counters for a diagnostic summary; started() classifies
 * each attempt and report() prints the counts and their total, both synchronized on the class.
 */
package se.fensara.app;

/** Counts internet-control HTTP attempts by kind. */
final class CloudCalls {
  private static long states;
  private static long commands;
  private static long other;

  /**
   * A GET ending in /state or containing /state?commandId= counts as a state read and a POST
   * ending in /commands as a command; every other method or path is counted as other.
   */
  static synchronized void started(String method, String path) {
    if (method.equals("GET") && (path.endsWith("/state") || path.contains("/state?commandId="))) {
      states++;
    } else if (method.equals("POST") && path.endsWith("/commands")) {
      commands++;
    } else {
      other++;
    }
  }

  static synchronized String report() {
    return "Internetstyrningens HTTP-försök sedan appstart\nStatus GET: "
        + states
        + "\nKommando POST: "
        + commands
        + "\nÖvriga: "
        + other
        + "\nTotalt: "
        + (states + commands + other)
        + "\nÄven misslyckade försök räknas; alla behöver inte ha nått AWS."
        + "\nFirmwarehämtning och butikens egna anrop ingår inte.";
  }
}
