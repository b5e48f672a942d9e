/*
 * Reads an update file: a JSON object with exactly two keys, a manifest and a base64 image. The
 * manifest must have exactly six keys, a matching model, a well-formed version and lowercase hex
 * digest, and whole-number build and size. It must also carry an RSA SHA-256 signature, checked
 * with the embedded public key, over a newline-joined payload built from those fields. The image
 * is then decoded and must match the declared size, the expected first byte and the signed digest.
 * checkDevice compares a verified manifest with a device status object.
 */
package se.fensara.app;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

public final class FirmwarePackage {
    public static final String MODEL = "arctic-link-esp32-v1";
    public static final int MAX_IMAGE = 1_966_080;
    public static final int MAX_FILE = 3_000_000;

    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwY/O55RG/KdzgKleq10DFOHmi5p0wNCugRXn9OL2AQ4jlAqVxXdDSaELvkg6qPEYC7grD/pt04L4/gxqj39A5C97NFrCxHInJo+uSxtegGRjD7+b8QVAjszSZw4QCJ2TJ2FNcaNpU4266byx4RHs+tFgX6TLcGK86zuzChXQRwya9bWv7cbWWo4WI5usB5O5gXyQi4rITr/2XTv6JGuunTQh2ONUAkxN15TMnCX6JxUc4zHavRpj9g4yVBQiLbRz1nl0TOW6QVAx7ejF3o/879PTCbVaq4ZuJoQdi1cJCpV98/hXTO+PqE39aocMKzcFkMF+l8mV48fgUVEz7nS/5wIDAQAB";

    public final JSONObject manifest;
    public final byte[] image;

    private FirmwarePackage(JSONObject manifest, byte[] image) {
        this.manifest = manifest;
        this.image = image;
    }

    /**
     * Accepts any JSON number that is finite, whole and within the inclusive range, so 12.0 passes
     * as 12, while 12.5 or the string "12" is rejected.
     */
    private static long integer(JSONObject object, String name, long minimum, long maximum) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Number)) throw new Exception("Ogiltig versionsinformation.");
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number != Math.floor(number)
                || number < minimum || number > maximum) {
            throw new Exception("Ogiltig versionsinformation.");
        }
        return (long) number;
    }

    public static JSONObject verifyManifest(JSONObject source) throws Exception {
        // Round-tripping through text gives a separate object, so the caller's JSON cannot change
        // the verified result.
        JSONObject manifest = new JSONObject(source.toString());
        if (manifest.length() != 6 || !MODEL.equals(manifest.getString("model"))
                || !manifest.getString("version").matches("[A-Za-z0-9._-]{1,32}")
                || !manifest.getString("sha256").matches("[0-9a-f]{64}")) {
            throw new Exception("Uppdateringen gäller inte denna Arctic Link.");
        }
        long build = integer(manifest, "build", 1, 4_294_967_295L);
        long size = integer(manifest, "size", 256, MAX_IMAGE);
        // build and size are written from the parsed longs, so 12.0 in the JSON signs as "12". The
        // signer must produce these exact bytes, ending each of the six lines with a newline.
        String payload = "ARCTIC-OTA-1\n" + MODEL + "\n" + manifest.getString("version")
                + "\n" + build + "\n" + size + "\n" + manifest.getString("sha256") + "\n";
        String signature = manifest.getString("signature");
        // The signature length is capped before decoding; text that is not valid base64 makes the
        // decoder throw.
        if (signature.length() > 512) throw new Exception("Ogiltig signatur.");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(signature))) {
            throw new Exception("Uppdateringens tillverkarsignatur kunde inte verifieras.");
        }
        return manifest;
    }

    public static FirmwarePackage parse(byte[] bytes) throws Exception {
        if (bytes.length > MAX_FILE) throw new Exception("Uppdateringsfilen är för stor.");
        JSONObject package_ = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (package_.length() != 2) throw new Exception("Ogiltig uppdateringsfil.");
        JSONObject manifest = verifyManifest(package_.getJSONObject("manifest"));
        String encodedImage = package_.getString("image");
        // The basic decoder needs padded input, so the length must be a multiple of 4. 2 700 000
        // characters decode to at most 2 025 000 bytes.
        if (encodedImage.length() > 2_700_000 || encodedImage.length() % 4 != 0) {
            throw new Exception("Ogiltig uppdateringsfil.");
        }
        byte[] image = Base64.getDecoder().decode(encodedImage);
        // The size comparison runs first, and since size is at least 256, an empty or short image
        // fails before image[0] is read.
        String digest = hex(MessageDigest.getInstance("SHA-256").digest(image));
        // ESP32 app images start with the magic byte 0xE9
        if (image.length != manifest.getInt("size")
                || (image[0] & 0xFF) != 0xE9
                || !digest.equals(manifest.getString("sha256"))) {
            throw new Exception("Uppdateringsfilen är skadad. Hämta den igen.");
        }
        return new FirmwarePackage(manifest, image);
    }

    public static void checkDevice(JSONObject manifest, JSONObject status) throws Exception {
        // A build equal to the installed one passes, so reinstalling the same build is allowed;
        // only a different model or a lower build is rejected.
        if (!MODEL.equals(status.getString("model"))
                || manifest.getLong("build") < status.getLong("build")) {
            throw new Exception("Uppdateringen passar inte enheten eller är äldre än installerad version.");
        }
    }

    /**
     * Writes two lowercase hex digits per byte, the same form the manifest's sha256 must have; for
     * example, byte -1 gives "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 255));
        return output.toString();
    }
}
