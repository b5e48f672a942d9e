/*
 * Static rules for how commands travel: which transport the settings select, which actions each
 * transport may send, and how action values become command text. It also parses the two links the
 * app receives, a device claim link and a login callback. The command text itself is built by
 * CommandRules; this class only gathers the fields and adds the alarm recipient.
 */
package se.fensara.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class TransportRules {
  static String mode(JSONObject settings) {
    var controls = settings.optJSONObject("controls");
    // A missing controls object or key defaults to sms, and any other unknown value throws.
    var mode = controls == null ? "sms" : controls.optString("communication-mode", "sms");
    if (!Arrays.asList("sms", "bluetooth", "internet").contains(mode))
      throw new IllegalArgumentException("Välj kommunikationssätt i Inställningar.");
    return mode;
  }

  static boolean query(String action) {
    return Arrays.asList("query_temperature", "query_type",
        "query_version", "query_admin", "query_signal").contains(action);
  }

  /**
   * network_set is the only action limited to a single transport, internet.
   */
  static boolean supported(String mode, String action) {
    return Arrays.asList("sms", "bluetooth", "internet").contains(mode)
        && CommandRules.actions().contains(action)
        && (!action.equals("network_set") || mode.equals("internet"));
  }

  /**
   * An action counts as extended when it is neither a query nor one of the listed basic heater
   * controls.
   */
  static boolean extended(String action) {
    return !query(action) && !Arrays.asList("start", "stop",
        "increase", "decrease", "increase5", "decrease5", "auto_set",
        "auto_cancel", "eco_on", "eco2", "eco_off").contains(action);
  }

  static String remoteCommand(String action, JSONObject values, String heaterType)
      throws Exception {
    var command = command(action, values, heaterType);
    // Only alarm_set gets the normalized recipient appended as TO=.
    if (action.equals("alarm_set"))
      command += " TO=" + CommandRules.normalizePhone(values.optString("recipient"));
    return command;
  }

  static String command(String action, JSONObject values, String heaterType)
      throws Exception {
    var fields = new HashMap<String, String>();
    // Every value is converted to its string form, so numbers and booleans reach CommandRules as
    // text.
    for (var keys = values.keys(); keys.hasNext();) { var key = keys.next(); fields.put(key, String.valueOf(values.get(key))); }
    return CommandRules.build(action, fields, heaterType);
  }

  static JSONObject claim(String text) throws Exception {
    // The whole trimmed text must match: AL- plus 12 uppercase hex digits as the device id, then
    // 64 lowercase hex digits as the claim.
    var matcher = Pattern.compile("^arcticlink://internet\\?d=(AL-[0-9A-F]{12})&k=([0-9a-f]{64})$")
        .matcher(text.trim());
    if (!matcher.matches()) throw new Exception("Klistra in hela svaret på SMS INTERNET.");
    return new JSONObject().put("deviceId", matcher.group(1)).put("claim", matcher.group(2));
  }

  static Map<String, String> callback(String url, String expectedState) throws Exception {
    var uri = new URI(url);
    // Only the bare app scheme and auth host with a query are accepted; a port, user info,
    // fragment or non-empty path rejects the link.
    if (!"fensara".equals(uri.getScheme()) || !"auth".equals(uri.getHost())
        || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null
        || uri.getPath() != null && !uri.getPath().isEmpty())
      throw new Exception("Ogiltig inloggningslänk.");
    var values = new HashMap<String, String>();
    // A missing or empty query yields one empty pair, which fails the length check below.
    for (var pair : Objects.toString(uri.getRawQuery(), "").split("&")) {
      var item = pair.split("=", 2);
      if (item.length != 2) throw new Exception("Ogiltigt inloggningssvar.");
      // A repeated key is rejected rather than letting the later value win.
      if (values.put(URLDecoder.decode(item[0], "UTF-8"),
          URLDecoder.decode(item[1], "UTF-8")) != null)
        throw new Exception("Ogiltigt inloggningssvar.");
    }
    // State is checked before error, so an error reply carrying the wrong state is reported as an
    // expired login.
    if (expectedState.isEmpty() || !expectedState.equals(values.get("state")))
      throw new Exception("Inloggningen har gått ut. Logga in igen.");
    if (values.containsKey("error"))
      throw new Exception("Inloggningen avbröts. Du kan försöka igen.");
    if (!values.containsKey("code") || !values.get("code").matches("[A-Za-z0-9._~-]{1,2048}"))
      throw new Exception("Inloggningskoden saknas.");
    return values;
  }

  static String heater(int code) {
    var names = new String[] {"AIRDROME", "VEVOR", "VEVOR-BT", "SUNSTER",
        "HCALORY", "VEVOR2", "HYDROME", "CUSTOM"};
    // Codes index the eight names, and anything outside that range yields an empty string.
    return code >= 0 && code < names.length ? names[code] : "";
  }
}
