/*
 * Decides from three JSON records (a manifest, a device status and a slot record) whether a
 * firmware update has taken effect. inspect returns WAITING until all three are present, all name
 * FirmwarePackage.MODEL, both builds parse, and the slot flags show a settled state. Only then
 * does it compare the slot's build and the running version with the manifest. build parses the
 * "build" field that the manifest and the slot share.
 */
package se.fensara.app;

import org.json.JSONObject;

final class FirmwareReceipt {
    enum Result { INSTALLED, NOT_INSTALLED, WAITING }

    /**
     * Gives -1 for a "build" that is missing, non-numeric, non-finite, fractional, below 1 or
     * above 4294967295, so callers test one sentinel. For example, 12.0 gives 12 and 12.5 gives
     * -1.
     */
    private static long build(JSONObject json) {
        Object value = json.opt("build");
        if (!(value instanceof Number)) return -1;
        double build = ((Number) value).doubleValue();
        return !Double.isFinite(build) || build != Math.floor(build) || build < 1 ||
                build > 4.294967295E09 ? -1 : (long) build;
    }

    static Result inspect(JSONObject manifest, JSONObject status, JSONObject slot) {
        if (manifest == null || status == null || slot == null) return Result.WAITING;
        if (!FirmwarePackage.MODEL.equals(manifest.optString("model")) ||
                !FirmwarePackage.MODEL.equals(status.optString("model")) ||
                !FirmwarePackage.MODEL.equals(slot.optString("model"))) return Result.WAITING;
        long expected = build(manifest), actual = build(slot);
        // The slot must be inactive and uncommitted, no transfer may be busy, and the boot must be verified.
        if (expected < 0 || actual < 0 || !Boolean.FALSE.equals(slot.opt("active")) ||
                !Boolean.FALSE.equals(slot.opt("committed")) ||
                !Boolean.FALSE.equals(status.opt("otaBusy")) ||
                !Boolean.TRUE.equals(slot.opt("bootVerified"))) return Result.WAITING;
        String running = status.optString("version"), expectedVersion = manifest.optString("version");
        // optString yields "" for an absent version, so a missing version keeps the result
        // WAITING.
        if (running.isEmpty() || expectedVersion.isEmpty()) return Result.WAITING;
        // For example, with expected 42 and actual 41, running "1.2" against "1.3" gives
        // NOT_INSTALLED. Equal builds with differing versions, or a slot build above the
        // manifest's, stay WAITING.
        if (actual == expected && running.equals(expectedVersion)) return Result.INSTALLED;
        if (actual < expected && !running.equals(expectedVersion)) return Result.NOT_INSTALLED;
        return Result.WAITING;
    }
}
