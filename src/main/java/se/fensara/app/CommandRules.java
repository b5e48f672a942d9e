/*
 * Turns a UI action name plus a map of string inputs into the short text command sent to the
 * device, and validates every input on the way. Each input is checked with an
 * IllegalArgumentException that carries a Swedish message for the user. build first checks the
 * heater type, then uses a switch to pick the command format, reading and range-checking values
 * through text and integer. The other helpers are stateless and cover related steps: phone
 * normalization and sender matching, pulling a temperature out of a reply, and mapping send and
 * delivery outcomes to state names.
 */
package se.fensara.app;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommandRules {
    /**
     * Accepted heater types; heaterType and build accept only an exact, case-sensitive match
     * against this list.
     */
    public static final String[] HEATER_TYPES = new String[] {
            "AIRDROME", "VEVOR", "VEVOR-BT", "VEVOR2", "SUNSTER", "HCALORY", "HYDROME", "CUSTOM"
    };

    private CommandRules() {
    }

    /**
     * Every name returned here has a matching case in build, so adding an action means updating
     * both.
     */
    static List<String> actions() {
        return Arrays.asList(
                "power_auto_set", "network_set",
                "start", "stop", "increase", "decrease", "increase5", "decrease5", "type_set",
                "auto_set", "auto_cancel", "timer_set", "timer_cancel",
                "alarm_set", "alarm_cancel",
                "relay_on", "relay_off", "relay_follow", "relay_time",
                "eco_on", "eco2", "eco_off", "admin_set", "admin_remove",
                "query_admin", "query_temperature", "query_signal", "query_type", "query_version",
                "learn");
    }

    /**
     * Strips whitespace, parentheses, dots and hyphens, and turns a leading 00 into +, then
     * requires + followed by a non-zero digit and 7 to 14 more digits. For example, "0046 70-123
     * 45 67" becomes "+46701234567" and is accepted, while "0701234567" fails because it has no
     * country code.
     */
    public static String normalizePhone(String value) {
        String result = value.trim().replaceAll("[\\s().-]", "");
        if (result.startsWith("00")) {
            result = "+" + result.substring(2);
        }
        if (!result.matches("\\+[1-9][0-9]{7,14}")) {
            throw new IllegalArgumentException("Ange telefonnumret med landskod, till exempel +46701234567.");
        }
        return result;
    }

    /**
     * Returns the input unchanged when it is in HEATER_TYPES; null is not in the list and is
     * rejected.
     */
    public static String heaterType(String value) {
        if (!Arrays.asList(HEATER_TYPES).contains(value)) {
            throw new IllegalArgumentException("Välj en värmartyp från listan.");
        }
        return value;
    }

    /**
     * Only an absent or null value is rejected here; an empty string passes through to the
     * caller's own format check.
     */
    private static String text(Map<String, String> values, String key) {
        String value = values.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Ett värde saknas: " + key);
        }
        return value;
    }

    /**
     * The regex allows only an optional minus and one to three digits, so parseInt cannot overflow
     * and forms like "+5" or " 5" are rejected. "040" is accepted as 40; the range check then
     * applies inclusive bounds.
     */
    public static int integer(Map<String, String> values, String key, int minimum, int maximum) {
        String value = text(values, key);
        if (!value.matches("-?[0-9]{1,3}")) {
            throw new IllegalArgumentException("Ange ett heltal mellan " + minimum + " och " + maximum + ".");
        }
        int result = Integer.parseInt(value);
        if (result < minimum || result > maximum) {
            throw new IllegalArgumentException("Värdet måste vara mellan " + minimum + " och " + maximum + ".");
        }
        return result;
    }

    /**
     * Only the exact strings "true" and "false" are accepted; a null or any other spelling throws.
     */
    private static boolean autoStop(String value) {
        if ("true".equals(value)) {
            return true;
        }
        if ("false".equals(value)) {
            return false;
        }
        throw new IllegalArgumentException("Välj om avstängande termostat ska vara på eller av.");
    }

    /**
     * A comma is accepted as the decimal mark, and the value must be 2 to 10 in steps of 0.5.
     * Whole numbers are written without decimals, so "3,0" gives "3" and "2,5" gives "2.5". Null
     * becomes "" and fails the pattern.
     */
    private static String hysteresis(String value) {
        String normalized = value == null ? "" : value.replace(',', '.');
        if (!normalized.matches("(?:[2-9](?:\\.[05])?|10(?:\\.0)?)")) {
            throw new IllegalArgumentException("Välj hysteres mellan 2 och 10 °C i steg om 0,5 °C.");
        }
        double selected = Double.parseDouble(normalized);
        int whole = (int) selected;
        return selected == whole ? Integer.toString(whole) : Double.toString(selected);
    }

    private static void offConfirmed(Map<String, String> values) {
        if (!"true".equals(values.get("offConfirmed"))) {
            throw new IllegalArgumentException("Bekräfta först att Arctic Link och värmaren är i OFF-läge.");
        }
    }

    /**
     * The heater type is validated before the switch, so even actions that ignore it fail on an
     * unknown type, and an unknown action reaches default and throws.
     */
    public static String build(String action, Map<String, String> values, String heaterType) {
        heaterType(heaterType);
        switch (action) {
            case "power_auto_set":
                if (Arrays.asList("SUNSTER", "CUSTOM").contains(heaterType)) {
                    throw new IllegalArgumentException("Effektreglering stöds inte för den här värmartypen.");
                }
                // For example, temperature "21", steps "10", type VEVOR, autoStop "true" and
                // hysteresis "2,5" give "POWER=21 S=10 T=VEVOR A=1 H=2.5". A and H are appended
                // only when their key is present, and a present key holding null still throws.
                StringBuilder power = new StringBuilder("POWER=")
                        .append(integer(values, "temperature", 5, 35))
                        .append(" S=").append(integer(values, "steps", 2, 99))
                        .append(" T=").append(heaterType);
                if (values.containsKey("autoStop")) power.append(" A=").append(autoStop(values.get("autoStop")) ? '1' : '0');
                if (values.containsKey("hysteresis")) power.append(" H=").append(hysteresis(values.get("hysteresis")));
                return power.toString();
            case "network_set":
                String network = values.get("preference");
                // Only lowercase "wifi" or "lte" is accepted, and a null preference fails this
                // check before toUpperCase runs.
                if (!Arrays.asList("wifi", "lte").contains(network)) {
                    throw new IllegalArgumentException("Välj Wi-Fi eller LTE.");
                }
                return "NET=" + network.toUpperCase(Locale.ROOT);
            case "start": return "ON";
            case "stop": return "OFF";
            case "increase": return "+";
            case "decrease": return "-";
            case "increase5": return "+5";
            case "decrease5": return "-5";
            case "type_set": return heaterType;
            case "auto_set":
                if ("SUNSTER".equals(heaterType)) {
                    throw new IllegalArgumentException("AUTO stöds inte för Sunster. Använd värmarens egen termostat.");
                }
                // HYDROME allows 5 to 35 degrees and always sends H=2 without reading hysteresis.
                // Other types allow 5 to 30 and an integer hysteresis of 1 to 5, unlike the
                // half-degree hysteresis used by POWER.
                if ("HYDROME".equals(heaterType)) {
                    return "AUTO=" + integer(values, "temperature", 5, 35) + " H=2";
                }
                return "AUTO=" + integer(values, "temperature", 5, 30) + " H=" + integer(values, "hysteresis", 1, 5);
            case "auto_cancel": return "/AUTO";
            case "timer_set":
                // The confirmation is checked before hours are read, so a missing confirmation is
                // reported first.
                offConfirmed(values);
                return "TIMER=" + integer(values, "hours", 1, 99);
            case "timer_cancel": return "/TIMER";
            case "alarm_set": return "ALARM=" + integer(values, "temperature", -30, 30);
            case "alarm_cancel": return "/ALARM";
            case "relay_on": return "R" + integer(values, "relay", 1, 2);
            case "relay_off": return "/R" + integer(values, "relay", 1, 2);
            case "relay_follow": return "R" + integer(values, "relay", 1, 2) + "*";
            case "relay_time":
                // For example, relay "2" and seconds "30" give "R2=30".
                return "R" + integer(values, "relay", 1, 2) + "=" + integer(values, "seconds", 1, 100);
            case "eco_on": return "ECO1";
            case "eco2": return "ECO2";
            case "eco_off": return "/ECO";
            case "admin_set":
                if (!"true".equals(values.get("adminConfirmed"))) {
                    throw new IllegalArgumentException("Bekräfta ändringen av administratörsnummer.");
                }
                // For example, slot "3" and phone "+46 70 123 45 67" give "ADMIN3=+46701234567";
                // admin_remove writes "=0" to the same slot format.
                return "ADMIN" + integer(values, "slot", 1, 5) + "=" + normalizePhone(text(values, "phone"));
            case "admin_remove":
                if (!"true".equals(values.get("adminConfirmed"))) {
                    throw new IllegalArgumentException("Bekräfta borttagningen av administratörsnummer.");
                }
                return "ADMIN" + integer(values, "slot", 1, 5) + "=0";
            case "query_admin": return "ADMIN";
            case "query_temperature": return "TEMP";
            case "query_signal": return "SIGNAL";
            case "query_type": return "TYPE";
            case "query_version": return "VERSION";
            case "learn":
                offConfirmed(values);
                return "LEARN";
            default:
                throw new IllegalArgumentException("Kommandot stöds inte i appen.");
        }
    }

    /**
     * Any failure, whether an invalid format or a null number, yields false instead of an
     * exception, so a sender that cannot be parsed never matches.
     */
    public static boolean sameSender(String actual, String configured) {
        try {
            return normalizePhone(actual).equals(normalizePhone(configured));
        } catch (Exception failure) {
            return false;
        }
    }

    /**
     * Finds a TEMP= token that starts the reply or follows a comma or whitespace, and that ends
     * the reply or is followed by a comma or whitespace. The value has one or two integer digits
     * and optionally one or two decimals after "." or ",". "STATUS TEMP=-3,25" gives -3.25. A
     * reply with no match, or a value outside -40 to 85, gives null.
     */
    public static Double temperature(String reply) {
        Matcher match = Pattern.compile(
                "(?:^|[,\\s])TEMP=(-?[0-9]{1,2}(?:[.,][0-9]{1,2})?)(?=$|[,\\s])").matcher(reply);
        if (!match.find()) return null;
        double value = Double.parseDouble(match.group(1).replace(',', '.'));
        return value >= -40 && value <= 85 ? value : null;
    }

    public static boolean pending(String state, long startedAt, long now) {
        // True only while the state is "sending" and now - startedAt is below 45 000, which is 45
        // seconds when both times are in milliseconds.
        return "sending".equals(state) && now - startedAt < 45_000;
    }

    public static String sentState(String currentState, boolean statusUpdatedAfterSend) {
        // A delivery result already recorded is kept, so a later send callback cannot overwrite
        // it.
        if ("delivered".equals(currentState) || currentState.startsWith("delivery_")) return currentState;
        return statusUpdatedAfterSend ? "sent" : "failed";
    }

    /**
     * Negative codes map to unknown, 0 to 31 to delivered, 32 to 63 to pending, and 64 or above to
     * failed; for example, 40 gives "delivery_pending".
     */
    public static String deliveryState(int resultCode) {
        if (resultCode < 0) return "delivery_unknown";
        if (resultCode < 32) return "delivered";
        if (resultCode < 64) return "delivery_pending";
        return "delivery_failed";
    }
}
