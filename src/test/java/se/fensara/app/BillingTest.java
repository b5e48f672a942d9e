/*
 * Checks billing through the bridge on a direct build and the BillingRules checks that accept
 * plans, subscription periods and answers.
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
public class BillingTest {
    @Test
    public void directBuildShowsNothingForSaleAndPointsToPlay() throws Exception {
        PhoneHost phone = new PhoneHost();
        try {
            // Readies the host first so the billing calls run against a started activity.
            phone.ok("ready", null);
            assertFalse(phone.ok("billing", new JSONObject().put("method", "billingStatus")).optBoolean("canBuy"));
            assertEquals("Abonnemang köps i versionen från Google Play. Den här direktinstallerade testversionen tar inte betalt.",
                    phone.call("billing", new JSONObject().put("method", "buy").put("plan", "month")).getString("error"));
            // After pausing the activity, even a status request is refused with an error.
            phone.controller.pause();
            assertEquals("Öppna appen först.",
                    phone.call("billing", new JSONObject().put("method", "billingStatus")).getString("error"));
        } finally {
            phone.close();
        }
    }

    @Test
    public void billingRulesAcceptOnlyKnownRecurringPlansAndFreshAnswers() {
        // Only "month" and "year" are plans, and null is refused without throwing.
        assertTrue(BillingRules.plan("month") && BillingRules.plan("year"));
        assertFalse(BillingRules.plan("week") || BillingRules.plan(null));
        // A plan is recurring only when its period matches (P1M for month, P1Y for year) and both
        // counts are 1.
        assertTrue(BillingRules.recurring("month", "P1M", 1, 1));
        assertTrue(BillingRules.recurring("year", "P1Y", 1, 1));
        assertFalse(BillingRules.recurring("month", "P1Y", 1, 1));
        assertFalse(BillingRules.recurring("year", "P1M", 1, 1));
        assertFalse(BillingRules.recurring("month", "P1M", 2, 1));
        assertFalse(BillingRules.recurring("month", "P1M", 1, 2));
        assertFalse(BillingRules.recurring("week", "P1W", 1, 1));
        // An answer is current when both tokens are equal and non-null and it arrives within
        // 300,000 ms of the request. 300_999 − 1_000 = 299_999 passes, and 301_000 gives exactly
        // 300,000, which fails.
        assertTrue(BillingRules.current("a", "a", 1_000, 300_999));
        assertFalse(BillingRules.current("a", "a", 1_000, 301_000));
        assertFalse("answered in the future", BillingRules.current("a", "a", 1_000, 999));
        assertFalse(BillingRules.current("a", "b", 1_000, 1_000));
        assertFalse(BillingRules.current(null, null, 1_000, 1_000));
    }
}
