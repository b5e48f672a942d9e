/*
 * Pushes a firmware image to the device over a Link in stages. It reads state and ota.status,
 * rejects a build not newer than the installed one or a busy controller, then sends ota.begin with
 * the manifest, streams the image in chunks and ends with ota.finish. guard runs before begin,
 * before each chunk and before commit, so it can cancel by throwing. commitPoint runs just before
 * finish. The result is true when finish succeeds and false when its outcome is unknown.
 */
package se.fensara.app;

import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;

final class FirmwareTransfer {
    /**
     * Only request must be implemented; by default a Link reports zero bulk bytes, which keeps
     * transfers on the JSON chunk path.
     */
    interface Link {
        default void stage(String stage) {}

        JSONObject request(JSONObject payload) throws Exception;

        default int bulkBytes() { return 0; }

        default int bulkChunk(int offset, byte[] data) throws Exception {
            throw new Exception("Snabböverföring saknas.");
        }
    }

    interface Check { void run() throws Exception; }

    interface Progress { void update(int percent) throws Exception; }

    static final int CHUNK_BYTES = 720;

    static boolean send(FirmwarePackage firmware, Link session, Check guard,
                        Progress progress, Check commitPoint) throws Exception {
        session.stage("device");
        JSONObject state = session.request(new JSONObject().put("method", "state"));
        JSONObject status = session.request(new JSONObject().put("method", "ota.status"));
        FirmwarePackage.checkDevice(firmware.manifest, status);
        if (firmware.manifest.getLong("build") <= status.getLong("build"))
            throw new Exception("Versionen finns redan på din Arctic Link.");
        if (!state.optBoolean("controlIdle") || state.optBoolean("otaBusy"))
            throw new Exception("Stop controller programs");
        guard.run();
        session.stage("begin");
        // Round-tripping through toString builds a new object, so adding method fields leaves
        // firmware.manifest unchanged.
        session.request(new JSONObject(firmware.manifest.toString())
                .put("method", "ota.begin")
                .put("confirmControllerRestart", true));
        // Bulk size is the least of 480, the device's bulkBytes and the link's, and only for
        // bulkVersion 1. For example, device 512 and link 244 give 244-byte bulk chunks, while the
        // default link value 0 falls back to 720-byte JSON chunks.
        int advertisedBulk = status.optInt("bulkVersion") == 1
                ? Math.min(480, Math.min(status.optInt("bulkBytes"), session.bulkBytes())) : 0;
        boolean bulk = advertisedBulk >= 128;
        int chunkBytes = bulk ? advertisedBulk : CHUNK_BYTES;
        session.stage("transfer");
        for (int offset = 0; offset < firmware.image.length; ) {
            guard.run();
            byte[] data = Arrays.copyOfRange(firmware.image, offset,
                    Math.min(offset + chunkBytes, firmware.image.length));
            int received = bulk ? session.bulkChunk(offset, data) : session.request(new JSONObject()
                    .put("method", "ota.chunk").put("offset", offset)
                    .put("data", Base64.getEncoder().encodeToString(data))).getInt("received");
            // The device reports its cumulative byte count. For example, a 720-byte chunk at
            // offset 720 must confirm 1440.
            if (received != offset + data.length)
                throw new Exception("Överföringen kunde inte bekräftas. Återanslut och kontrollera status.");
            offset += data.length;
            // The long cast keeps offset * 100 from overflowing int. An empty image skips the
            // loop, so there is no division by zero.
            progress.update((int) ((long) offset * 100 / firmware.image.length));
        }
        guard.run();
        session.stage("commit");
        commitPoint.run();
        try {
            session.request(new JSONObject().put("method", "ota.finish"));
            return true;
        } catch (RpcRejectedException rejected) {
            throw rejected;
        } catch (Exception ambiguous) {
            // Any other failure leaves the outcome of the finish request uncertain.
            return false;
        }
    }
}
