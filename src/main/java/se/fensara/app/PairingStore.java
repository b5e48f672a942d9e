package se.fensara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Keeps Bluetooth and internet pairing credentials in the app's private preferences, which
 * data_extraction_rules keeps out of backups. Confirmed credentials are stored under the key
 * itself, credentials saved but not yet confirmed under "pending:" plus the key.
 */
final class PairingStore {
  private static final Pattern CODE =
      Pattern.compile("^arcticlink://pair\\?d=(AL-[0-9A-F]{12})&u=([a-z0-9-]{1,32})&p=([0-9a-f]{32})$");
  private final SharedPreferences prefs;

  PairingStore(Context context) {
    prefs = context.getApplicationContext().getSharedPreferences("arctic_pairing", Context.MODE_PRIVATE);
  }

  private static String key(String id, boolean pending) {
    return pending ? "pending:" + id : id;
  }

  /** Only confirmed credentials count as paired; a failed pairing leaves just a pending entry. */
  boolean exists(String id) {
    return prefs.contains(key(id, false));
  }

  JSONObject read(String id, boolean pending) throws Exception {
    String text = prefs.getString(key(id, pending), null);
    return text == null ? null : new JSONObject(text);
  }

  void save(String id, JSONObject json, boolean pending) {
    commit(prefs.edit().putString(key(id, pending), json.toString()));
  }

  void promote(String id, JSONObject json) {
    commit(prefs.edit().putString(key(id, false), json.toString()).remove(key(id, true)));
  }

  void remove(String id) {
    commit(prefs.edit().remove(key(id, false)).remove(key(id, true)));
  }

  // Synchronous, like Store: credentials that were not written must not look saved.
  private static void commit(SharedPreferences.Editor editor) {
    if (!editor.commit()) throw new IllegalStateException("Kunde inte spara parkopplingen.");
  }

  /** The whole reply to SMS PAIR, trimmed: one arcticlink://pair link and nothing else. */
  static JSONObject parseCode(String code) throws Exception {
    var matcher = CODE.matcher(code.trim());
    if (!matcher.matches()) throw new Exception("Klistra in hela svaret på SMS PAIR.");
    return new JSONObject().put("deviceId", matcher.group(1))
        .put("username", matcher.group(2)).put("password", matcher.group(3));
  }
}
