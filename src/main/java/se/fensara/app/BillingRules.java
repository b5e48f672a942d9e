package se.fensara.app;

/** Framework-free store state rules. */
final class BillingRules {
  private BillingRules() {}

  /** Only the monthly and yearly plans are known. */
  static boolean plan(String value) {
    return "month".equals(value) || "year".equals(value);
  }

  /** A known plan renewing every P1M (month) or P1Y (year) period. */
  static boolean recurring(String plan, String billingPeriod, int billingVersion, int accountVersion) {
    // Both the billing and account versions must be 1; any other version is never recurring.
    if (!plan(plan) || accountVersion != 1) return false;
    return billingVersion == 1 && ("month".equals(plan) ? "P1M".equals(billingPeriod) : "P1Y".equals(billingPeriod));
  }

  /** True for an answer to the same flow given within the last five minutes. */
  static boolean current(String credentialFlow, String answeredFlow, long answeredAt, long now) {
    // now >= answeredAt rejects answers stamped in the future. Answered at 1000, now 300999 is
    // current and 301000 is not.
    return credentialFlow != null && credentialFlow.equals(answeredFlow) && now >= answeredAt
        && now - answeredAt < 300000L;
  }
}
