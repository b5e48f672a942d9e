/*
 * Wraps FirmwareTransfer.send with at most one retry. If the first attempt fails before its commit
 * point, it reconnects, re-reads state and ota.status, and sends ota.abort before looping. Any
 * other failure rethrows the original exception.
 */
package se.fensara.app;

import org.json.JSONObject;

final class FirmwareRecovery {
    interface Session extends FirmwareTransfer.Link {
        void reconnect() throws Exception;
    }

    static boolean send(FirmwarePackage firmware, Session session,
                        FirmwareTransfer.Check guard, FirmwareTransfer.Progress progress,
                        FirmwareTransfer.Check commitPoint) throws Exception {
        for (int attempt = 0; ; attempt++) {
            // A one-element array lets the lambda record that the commit point was reached.
            boolean[] committed = {false};
            try {
                return FirmwareTransfer.send(firmware, session, guard, progress, () -> {
                    committed[0] = true;
                    commitPoint.run();
                });
            } catch (Exception first) {
                // If guard throws here, its exception replaces the transfer failure.
                guard.run();
                if (committed[0] || attempt >= 1) throw first;
                session.reconnect();
                JSONObject state = session.request(new JSONObject().put("method", "state"));
                JSONObject status = session.request(new JSONObject().put("method", "ota.status"));
                FirmwarePackage.checkDevice(firmware.manifest, status);
                // A committed device, a busy controller or a build already at or above the target
                // rules out a retry.
                if (status.optBoolean("committed") || !state.optBoolean("controlIdle") ||
                        status.getLong("build") >= firmware.manifest.getLong("build")) throw first;
                session.request(new JSONObject().put("method", "ota.abort"));
                // The retry restarts at offset 0, so progress is reset to match.
                progress.update(0);
            }
        }
    }
}
