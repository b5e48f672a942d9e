// Stand-in for the Arctic Link's Bluetooth side: advertising to the app's scans, the device end of
// the security-2 session, the SMS PAIR code, and the tt-pair and tt-data endpoints over ArcticLinkState.
package se.fensara.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.espressif.provisioning.ESPDevice;
import com.espressif.provisioning.srp6a.SRP6CryptoParams;

import espressif.Constants.Status;
import espressif.Sec2.S2SessionResp0;
import espressif.Sec2.S2SessionResp1;
import espressif.Sec2.Sec2MsgType;
import espressif.Sec2.Sec2Payload;
import espressif.Session.SecSchemeVersion;
import espressif.Session.SessionData;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static com.espressif.provisioning.srp6a.BigIntegerUtils.bigIntegerToBytes;
import static com.espressif.provisioning.srp6a.BigIntegerUtils.fixedBytes;
import static com.google.protobuf.ByteString.copyFrom;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

public final class ArcticLink implements ESPDevice.Peripheral {
    private static final UUID SERVICE = UUID.fromString("8b4f2000-1c54-4df0-9b3e-e0b1ddccb701");
    private static final SRP6CryptoParams GROUP = SRP6CryptoParams.getInstance(3072, "SHA-512");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PAIR_USER = "pair";
    private static final int CHUNK = 240;

    public final ArcticLinkState state;
    private final String name;
    private final String address;
    private final String pairPassword;
    private final Map<String, String> users = new HashMap<>();
    // The session being opened or open: handshake values, then the user, AES key, nonce and counter.
    private BigInteger clientKey, deviceSecret, deviceKey, verifier;
    private byte[] salt, key, nonce;
    private String pending, user;
    private long counter;
    // tt-data: request bytes until a newline, then the reply line that write and pull hand out.
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private byte[] outbox = new byte[0];
    private int sent;

    public ArcticLink(String name, String address) {
        this.name = name;
        this.address = address;
        byte[] secret = new byte[16];
        RANDOM.nextBytes(secret);
        pairPassword = HexFormat.of().formatHex(secret);
        users.put(PAIR_USER, pairPassword);
        state = new ArcticLinkState(name);
        ESPDevice.register(address, this);
    }

    /** What the Link answers to SMS PAIR. */
    public String pairReply() {
        return "arcticlink://pair?d=" + name + "&u=" + PAIR_USER + "&p=" + pairPassword;
    }

    /**
     * Delivers one advertisement to every active scan of the phone's adapter whose filters match,
     * on the calling thread (call it on the main thread, as the radio stack would). Bluetooth must
     * be on: shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true).
     */
    public boolean advertise() {
        BluetoothAdapter adapter =
                RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null || shadowOf(scanner).getActiveScans().isEmpty()) return false;
        byte[] label = name.getBytes(UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + label.length).order(ByteOrder.LITTLE_ENDIAN);
        // Flags, the complete 128-bit service UUID list (little-endian) and the complete local name.
        record.put(new byte[] {2, 1, 6, 17, 7})
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits())
                .put((byte) (label.length + 1)).put((byte) 9).put(label);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos());
        boolean delivered = false;
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            if (scan.scanCallback() == null || scan.scanFilters() != null && !scan.scanFilters().isEmpty()
                    && scan.scanFilters().stream().noneMatch(filter -> filter.matches(result))) continue;
            // This stub always reports the callback type as all-matches, whatever the scan's
            // settings ask for, and the signal strength is fixed at -50 dBm, whereas a real radio
            // stack reports the requested callback type and a measured strength for each
            // advertisement.
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            delivered = true;
        }
        return delivered;
    }

    @Override
    public String versionInfo() {
        return "{\"prov\":{\"sec_ver\":2,\"sec_patch_ver\":1}}";
    }

    @Override
    public int mtu() {
        // This stub always reports 517, the largest MTU Android allows, whereas a real connection
        // negotiates its MTU with the peer and may settle on less.
        return 517;
    }

    @Override
    public synchronized byte[] exchange(String endpoint, byte[] data) throws Exception {
        if (endpoint.equals("prov-session")) return handshake(SessionData.parseFrom(data).getSec2());
        byte[] request = crypt(Cipher.DECRYPT_MODE, data);
        byte[] reply;
        if (endpoint.equals("tt-pair")) reply = pair(new JSONObject(new String(request, UTF_8))).toString().getBytes(UTF_8);
        else if (!endpoint.equals("tt-data")) throw new Exception("Unknown endpoint " + endpoint);
        else if (request.length > 0 && request[0] == (byte) 0xa5) reply = state.block(request);
        else reply = data(new JSONObject(new String(request, UTF_8))).getBytes(UTF_8);
        return crypt(Cipher.ENCRYPT_MODE, reply);
    }

    private static byte[] sha(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(GROUP.H);
        for (byte[] part : parts) digest.update(part);
        return digest.digest();
    }

    private static byte[] pad(BigInteger value) {
        return fixedBytes(value, 384);
    }

    /**
     * The device half of SRP6ClientSession: B = k v + g^b, S = (A v^u)^b, K = H(PAD(S)); it checks
     * M1 as ClientSRP6Routines makes it and answers M2 = H(A | M1 | K) with a nonce whose counter is 1.
     * An unknown user or a wrong proof ends the exchange with an error, as the radio link would.
     */
    private byte[] handshake(Sec2Payload in) throws Exception {
        BigInteger N = GROUP.N, g = GROUP.g;
        Sec2Payload.Builder out = Sec2Payload.newBuilder();
        if (in.getMsg() == Sec2MsgType.S2Session_Command0 && in.hasSc0()) {
            key = null;
            user = null;
            pending = in.getSc0().getClientUsername().toStringUtf8();
            String password = users.get(pending);
            clientKey = new BigInteger(1, in.getSc0().getClientPubkey().toByteArray());
            if (password == null || clientKey.mod(N).signum() == 0) throw new SecurityException("Unknown user");
            salt = new byte[16];
            RANDOM.nextBytes(salt);
            verifier = g.modPow(new BigInteger(1, sha(salt, sha((pending + ":" + password).getBytes(UTF_8)))), N);
            deviceSecret = new BigInteger(256, RANDOM);
            BigInteger k = new BigInteger(1, sha(bigIntegerToBytes(N), pad(g)));
            deviceKey = k.multiply(verifier).add(g.modPow(deviceSecret, N)).mod(N);
            out.setMsg(Sec2MsgType.S2Session_Response0).setSr0(S2SessionResp0.newBuilder()
                    .setStatus(Status.Success).setDevicePubkey(copyFrom(bigIntegerToBytes(deviceKey)))
                    .setDeviceSalt(copyFrom(salt)));
        } else if (in.getMsg() == Sec2MsgType.S2Session_Command1 && in.hasSc1() && verifier != null) {
            BigInteger u = new BigInteger(1, sha(pad(clientKey), pad(deviceKey)));
            byte[] K = sha(pad(clientKey.multiply(verifier.modPow(u, N)).modPow(deviceSecret, N)));
            verifier = null;
            byte[] hN = sha(bigIntegerToBytes(N)), hg = sha(pad(g));
            for (int i = 0; i < hN.length; i++) hN[i] ^= hg[i];
            byte[] A = bigIntegerToBytes(clientKey);
            byte[] M1 = sha(hN, sha(pending.getBytes(UTF_8)), salt, A, bigIntegerToBytes(deviceKey), K);
            if (!MessageDigest.isEqual(M1, in.getSc1().getClientProof().toByteArray()))
                throw new SecurityException("Wrong proof of possession");
            nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            nonce[8] = nonce[9] = nonce[10] = 0;
            nonce[11] = 1;
            counter = 1;
            key = Arrays.copyOf(K, 32);
            user = pending;
            inbox.reset();
            outbox = new byte[0];
            out.setMsg(Sec2MsgType.S2Session_Response1).setSr1(S2SessionResp1.newBuilder()
                    .setStatus(Status.Success).setDeviceProof(copyFrom(sha(A, M1, K)))
                    .setDeviceNonce(copyFrom(nonce)));
        } else {
            throw new SecurityException("Unexpected handshake message");
        }
        return SessionData.newBuilder().setSecVer(SecSchemeVersion.SecScheme2).setSec2(out).build().toByteArray();
    }

    /** Security2's AES-GCM: IV = nonce with the big-endian counter in its last 4 bytes, one count per call. */
    private byte[] crypt(int mode, byte[] input) throws Exception {
        if (key == null) throw new SecurityException("No session");
        byte[] iv = Arrays.copyOf(nonce, 12);
        for (int i = 0; i < 4; i++) iv[11 - i] = (byte) (counter >>> (i * 8));
        counter++;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (Exception e) {
            key = null; // like Security2, a rejected message ends the session
            throw e;
        }
    }

    private JSONObject pair(JSONObject request) throws Exception {
        String username = request.optString("username"), password = request.optString("password");
        if (!PAIR_USER.equals(user))
            return new JSONObject().put("registered", false).put("message", "Parkoppla med koden från SMS PAIR.");
        if (username.isEmpty() || password.isEmpty())
            return new JSONObject().put("registered", false).put("message", "Ogiltiga inloggningsuppgifter.");
        users.put(username, password);
        return new JSONObject().put("registered", true);
    }

    /** Written by hand: org.json escapes '/' in Base64, which could push a reply past 512 bytes. */
    private String data(JSONObject request) throws Exception {
        String op = request.optString("op");
        if (op.equals("write")) {
            inbox.write(Base64.getDecoder().decode(request.getString("data")));
            String text = inbox.toString(UTF_8);
            int newline = text.indexOf('\n');
            if (newline < 0) return "{\"more\":false}";
            inbox.reset();
            outbox = (answer(text.substring(0, newline)) + "\n").getBytes(UTF_8);
            sent = 0;
        } else if (!op.equals("pull")) {
            throw new Exception("Unknown op");
        }
        int size = Math.min(CHUNK, outbox.length - sent);
        if (size == 0) return "{\"more\":false}";
        String chunk = Base64.getEncoder().encodeToString(Arrays.copyOfRange(outbox, sent, sent + size));
        sent += size;
        return "{\"more\":" + (sent < outbox.length) + ",\"chunk\":\"" + chunk + "\"}";
    }

    private String answer(String line) throws Exception {
        JSONObject reply = new JSONObject().put("v", 1);
        try {
            JSONObject request = new JSONObject(line);
            reply.put("id", request.opt("id"));
            if (request.optInt("v") != 1) throw new Exception("Unsupported version");
            JSONObject result = state.call(request.getString("method"), request);
            reply.put("ok", true).put("result", result);
        } catch (Exception e) {
            reply.put("ok", false).put("error", new JSONObject().put("message", e.getMessage()));
        }
        return reply.toString();
    }
}
