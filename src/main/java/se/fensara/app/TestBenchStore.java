/*
 * Keeps one JSON log per device in a testbench folder in app storage and writes it through
 * AtomicFile, so a failed write leaves the previous contents in place. read parses the stored log,
 * and merge combines it with a new batch at the current time and rewrites the whole file. view
 * returns a copy whose points are cut to a range.
 */
package se.fensara.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class TestBenchStore {
  private final File directory;

  TestBenchStore(Context context) {
    directory = new File(context.getFilesDir(), "testbench");
  }

  private AtomicFile file(String deviceId) throws Exception {
    // The pattern allows only letters, digits and hyphens, so the id always stays a single file
    // name inside the folder.
    if (!deviceId.matches("[A-Za-z0-9-]{1,80}")) throw new Exception("Ogiltig enhet.");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Kunde inte skapa loggmappen.");
    return new AtomicFile(new File(directory, deviceId + ".json"));
  }

  JSONObject read(String deviceId) throws Exception {
    var storage = file(deviceId);
    // A missing file counts as an empty log rather than as an error.
    if (!storage.getBaseFile().exists()) return TestBenchData.empty();
    var bytes = storage.readFully();
    if (bytes.length > 3_000_000) throw new IOException("Loggfilen är för stor.");
    return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
  }

  JSONObject merge(String deviceId, JSONObject batch) throws Exception {
    var merged = TestBenchData.merge(read(deviceId), batch, System.currentTimeMillis());
    var storage = file(deviceId); FileOutputStream stream = null;
    try {
      stream = storage.startWrite();
      stream.write(merged.toString().getBytes(StandardCharsets.UTF_8));
      storage.finishWrite(stream); return merged;
    } catch (Exception error) {
      // failWrite discards the partly written new file and keeps the earlier one.
      if (stream != null) storage.failWrite(stream);
      throw error;
    }
  }

  JSONObject view(String deviceId, int limit) throws Exception {
    var full = read(deviceId);
    // The copy is made via a string round trip, so its points can be replaced while totalCount
    // still reports the full stored count.
    return new JSONObject(full.toString())
        .put("deviceId", deviceId).put("points", TestBenchData.range(full, limit))
        .put("totalCount", full.getJSONArray("points").length());
  }
}
