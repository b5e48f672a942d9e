/*
 * Connects to an Arctic Link over BLE and carries app messages over an ESP provisioning security-2
 * session. open() scans for an advertiser with the expected name and service UUID, builds an
 * ESPDevice and waits while onConnection, driven by EventBus events, checks the provisioning
 * version and starts the session. Device state is changed on the main-thread handler, and async
 * steps record the generation counter so that disconnect() or fail() makes stale callbacks drop
 * out. connect() and pair() pick credentials from PairingStore and call open(); exchange(), rpc()
 * and bulkChunk() send data once connected. Blocking calls belong off the main thread, since
 * posted work would otherwise wait behind them until the timeout.
 */
package se.fensara.app;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.espressif.provisioning.DeviceConnectionEvent;
import com.espressif.provisioning.ESPConstants;
import com.espressif.provisioning.ESPDevice;
import com.espressif.provisioning.listeners.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Local BLE transport to Arctic Link over ESP provisioning custom endpoints, secured by an ESP
 * provisioning security 2 session.
 */
public final class ArcticBluetooth {
  /**
   * Used both as the scan filter and as the primary service passed to connectBLEDevice.
   */
  private static final String SERVICE = "8b4f2000-1c54-4df0-9b3e-e0b1ddccb701";
  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final PairingStore store;
  /**
   * Bumped by every disconnect() and fail(); posted tasks and callbacks compare it with the value
   * they captured and give up if it changed, so a newer attempt silences older ones.
   */
  private final AtomicInteger generation = new AtomicInteger();
  /**
   * Set when a matching advertiser is found and cleared by closeOnMain; volatile because exchanges
   * and bulkBytes read it off the main thread.
   */
  private volatile ESPDevice device;
  private BluetoothLeScanner scanner;
  private ScanCallback scan;
  /**
   * The pending open() future, read and written on the main thread; finished by a successful
   * session or failed through fail() or closeOnMain().
   */
  private CompletableFuture<Void> opening;
  /**
   * App-side id of the active pairing, set by connect() or pair() after open() succeeds;
   * connected(id) compares against it.
   */
  private volatile String localId = "";
  private volatile String deviceId = "";
  private volatile boolean connected;
  // When enabled, binary update blocks are sent over the established session.
  private volatile boolean bulkTransfer;
  private final ExchangeGate exchanges = new ExchangeGate();
  /**
   * Random per instance, so rpc ids of the form prefix-sequence do not repeat across instances.
   */
  private final String prefix = UUID.randomUUID().toString();
  private int sequence;

  /**
   * Registers for EventBus so onConnection receives connection events; destroy() must be called to
   * unregister.
   */
  ArcticBluetooth(Context context) {
    this.context = context.getApplicationContext();
    store = new PairingStore(this.context);
    EventBus.getDefault().register(this);
  }

  public boolean connected(String id) {
    return connected && localId.equals(id);
  }

  public boolean paired(String id) {
    return store.exists(id);
  }

  public String identity() {
    return deviceId;
  }

  /**
   * The flag is set at once so later exchangeBytes calls see it; if no device exists yet,
   * onConnection applies it once the session is up. Enabling also clears the timing statistics.
   */
  public void transferMode(boolean enabled) {
    bulkTransfer = enabled;
    if (enabled) BulkTimings.reset();
    main.post(
        () -> {
          ESPDevice current = device;
          if (current != null) current.setBulkTransfer(bulkTransfer);
        });
  }

  /**
   * ExecutionException is unwrapped to an Exception carrying the cause's message; a timeout tears
   * the link down, because the device state is then unknown.
   */
  private <T> T await(CompletableFuture<T> future, int seconds) throws Exception {
    try {
      return future.get(seconds, TimeUnit.SECONDS);
    } catch (ExecutionException error) {
      throw new Exception(error.getCause().getMessage());
    } catch (TimeoutException timeout) {
      disconnect();
      throw new Exception("Arctic Link svarade inte. Återanslut och kontrollera status.");
    }
  }

  /**
   * Fields are cleared even if stopping throws, so a late onScanResult sees scan == null and
   * returns.
   */
  private void stopScan() {
    try {
      if (scanner != null && scan != null) scanner.stopScan(scan);
    } catch (RuntimeException ignored) {
    }
    scanner = null;
    scan = null;
  }

  /**
   * Must run on the main thread. device is cleared before anything is failed, so event handlers
   * and pending completions see device != current; open() and any pending exchange are failed
   * before the BLE link is dropped.
   */
  private void closeOnMain() {
    connected = false;
    stopScan();
    ESPDevice current = device;
    device = null;
    if (opening != null) {
      opening.completeExceptionally(new Exception("Bluetoothanslutningen bröts."));
      opening = null;
    }
    exchanges.cancel(new Exception("Bluetoothanslutningen bröts."));
    if (current != null) current.disconnectDevice();
  }

  /**
   * Callable from any thread: connected and generation change immediately so in-flight callbacks
   * are invalidated before the posted close runs.
   */
  public void disconnect() {
    connected = false;
    generation.incrementAndGet();
    main.post(this::closeOnMain);
  }

  public void destroy() {
    disconnect();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Completes opening with this specific message before closeOnMain, so open() reports it rather
   * than the generic one, since a second completeExceptionally has no effect.
   */
  private void fail(String message) {
    if (opening != null) opening.completeExceptionally(new Exception(message));
    exchanges.cancel(new Exception(message));
    generation.incrementAndGet();
    closeOnMain();
  }

  /**
   * Reads deviceId, username and password from credentials, with password used as proof of
   * possession. The epoch is captured after the disconnect() bump, so only this attempt's
   * callbacks match; deviceId is recorded only when the session completes within 30 seconds.
   */
  private void open(JSONObject credentials) throws Exception {
    disconnect();
    int epoch = generation.get();
    CompletableFuture<Void> future = new CompletableFuture<>();
    String name = credentials.getString("deviceId");
    String user = credentials.getString("username");
    String proofOfPossession = credentials.getString("password");
    main.post(
        () -> {
          // Another disconnect() ran between posting and running, so this attempt is already
          // superseded.
          if (epoch != generation.get()) {
            future.completeExceptionally(new Exception("Anslutningen avbröts."));
            return;
          }
          opening = future;
          try {
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            if (manager == null
                || manager.getAdapter() == null
                || !manager.getAdapter().isEnabled()) {
              throw new Exception("Aktivera Bluetooth på telefonen.");
            }
            scanner = manager.getAdapter().getBluetoothLeScanner();
            if (scanner == null) throw new Exception("Bluetooth är inte tillgängligt.");
            scan =
                new ScanCallback() {
                  @Override
                  public void onScanResult(int callbackType, ScanResult result) {
                    // Results can still arrive after stopScan() or a newer attempt; scan == null
                    // marks that a device was already chosen.
                    if (epoch != generation.get() || scan == null || result.getScanRecord() == null)
                      return;
                    // Select the advertiser by its expected device name.
                    if (!name.equals(result.getScanRecord().getDeviceName())) return;
                    // Stops scanning first so only the first advertiser with a matching name is
                    // used.
                    stopScan();
                    try {
                      ESPDevice candidate =
                          new ESPDevice(
                              context,
                              ESPConstants.TransportType.TRANSPORT_BLE,
                              ESPConstants.SecurityType.SECURITY_2);
                      candidate.setUserName(user);
                      candidate.setProofOfPossession(proofOfPossession);
                      // device is set before connecting so onConnection's ownsEvent check can
                      // match this candidate's events.
                      device = candidate;
                      // Connect using the Arctic Link primary service UUID.
                      candidate.connectBLEDevice(result.getDevice(), SERVICE);
                    } catch (RuntimeException error) {
                      fail("Kunde inte ansluta till Arctic Link.");
                    }
                  }

                  @Override
                  public void onScanFailed(int errorCode) {
                    if (epoch == generation.get())
                      fail(
                          "Bluetoothsökningen misslyckades. Kontrollera Bluetooth och telefonens behörigheter.");
                  }
                };
            // The UUID filter narrows results to Arctic Link advertisers, and the name check in
            // onScanResult picks the one device.
            scanner.startScan(
                Collections.singletonList(
                    new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(UUID.fromString(SERVICE)))
                        .build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scan);
          } catch (Exception error) {
            fail(error.getMessage());
          }
        });
    await(future, 30);
    deviceId = name;
  }

  /**
   * Delivered on the main thread. A connect event leads to the version check and initSession,
   * whose success completes open(); a disconnect or connection failure fails the attempt.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onConnection(DeviceConnectionEvent event) {
    ESPDevice current = device;
    if (current == null || !current.ownsEvent(event)) return;
    if (event.getEventType() == ESPConstants.EVENT_DEVICE_CONNECTED) {
      try {
        JSONObject prov = new JSONObject(current.getVersionInfo()).getJSONObject("prov");
        // Only security version 2 with patch 1 is accepted; a missing field reads as 0 and is
        // rejected, for example sec_ver 2 with no sec_patch_ver.
        if (prov.optInt("sec_ver") != 2 || prov.optInt("sec_patch_ver") != 1)
          throw new Exception("Arctic Link behöver den nya grundmjukvaran via USB.");
        int epoch = generation.get();
        current.initSession(
            new ResponseListener() {
              @Override
              public void onSuccess(byte[] returnData) {
                main.post(
                    () -> {
                      // current != device means a different device replaced this one while the
                      // handshake ran.
                      if (epoch != generation.get() || current != device) return;
                      // Session established; apply the requested transfer mode and release open().
                      if (bulkTransfer) current.setBulkTransfer(true);
                      connected = true;
                      if (opening != null) opening.complete(null);
                      opening = null;
                    });
              }

              @Override
              public void onFailure(Exception error) {
                main.post(
                    () -> {
                      if (epoch == generation.get()) {
                        // A failed session setup is reported as rejected pairing credentials.
                        fail("Parkopplingen nekades. Begär en ny kod med SMS PAIR.");
                      }
                    });
              }
            });
      } catch (Exception error) {
        fail(error.getMessage());
      }
    } else if (event.getEventType() == ESPConstants.EVENT_DEVICE_DISCONNECTED
        || event.getEventType() == ESPConstants.EVENT_DEVICE_CONNECTION_FAILED) {
      fail("Kontakten med Arctic Link bröts. Återanslut för att kontrollera versionen.");
    }
  }

  /**
   * The UTF-8 request may be at most 384 bytes; the reply bytes are parsed as a JSON object.
   */
  private JSONObject exchange(String endpoint, JSONObject request) throws Exception {
    byte[] payload = request.toString().getBytes(StandardCharsets.UTF_8);
    if (payload.length > 384) throw new Exception("För stort protokollmeddelande.");
    return new JSONObject(new String(exchangeBytes(endpoint, payload), StandardCharsets.UTF_8));
  }

  private byte[] exchangeBytes(String endpoint, byte[] payload) throws Exception {
    // Only one exchange may be pending at a time; ExchangeGate rejects overlapping requests.
    CompletableFuture<byte[]> future = new CompletableFuture<>();
    int epoch = generation.get();
    ESPDevice current = device;
    // Binary only when bulk mode is on, the endpoint is tt-data and the first byte is the 0xa5
    // marker written by bulkChunk; rpc envelopes are JSON text starting with '{', so they never
    // match.
    boolean binary =
        bulkTransfer
            && endpoint.equals("tt-data")
            && payload.length > 0
            && payload[0] == (byte) 0xa5;
    // Binary update blocks run on the calling thread; everything else runs on the main thread.
    Runnable send =
        () -> {
          // Rechecked when the send actually runs, since the link may have changed after epoch and
          // current were captured; begin() refuses if another exchange is pending.
          if (!connected || current == null || device != current || epoch != generation.get()
              || !exchanges.begin(future)) {
            future.completeExceptionally(new Exception("Bluetooth är inte anslutet eller upptaget."));
            return;
          }
          ResponseListener listener =
              new ResponseListener() {
                @Override
                public void onSuccess(byte[] returnData) {
                  Runnable complete =
                      () -> {
                        // A response can arrive after disconnect or supersession; re-check before
                        // using it.
                        if (epoch != generation.get() || device != current) {
                          exchanges.fail(future, new Exception("Bluetoothanslutningen ändrades."));
                          return;
                        }
                        // A null reply or one over 512 bytes is treated as a protocol failure:
                        // connected is cleared at once so new exchanges are refused before the
                        // posted fail() tears the link down.
                        if (returnData == null || returnData.length > 512) {
                          connected = false; exchanges.fail(future, new Exception("Ogiltigt svar från Arctic Link."));
                          main.post(() -> { if (epoch == generation.get() && device == current) fail("Ogiltigt svar från Arctic Link."); });
                        } else {
                          exchanges.finish(future, returnData);
                        }
                      };
                  // Binary replies complete on the callback thread without a main-thread hop.
                  if (binary) complete.run(); else main.post(complete);
                }

                @Override
                public void onFailure(Exception error) {
                  // connected is cleared only if this is still the current link, so a failure from
                  // an old session cannot mark a newer one disconnected.
                  if (epoch == generation.get() && device == current) connected = false;
                  exchanges.fail(future, new Exception("Bluetoothsvaret kunde inte verifieras. Anslut igen."));
                  main.post(
                      () -> {
                        if (epoch == generation.get() && device == current) {
                          fail("Bluetoothsvaret kunde inte verifieras. Anslut igen.");
                        }
                      });
                }
              };
          try {
            // Binary blocks go over the established session; other data uses the custom endpoint.
            if (binary) current.sendDataOnEstablishedSession(endpoint, payload, listener);
            else current.sendDataToCustomEndPoint(endpoint, payload, listener);
          } catch (RuntimeException error) {
            // A synchronous throw goes through the same failure path as an asynchronous one.
            listener.onFailure(error);
          }
        };
    if (binary) send.run(); else main.post(send);
    // Waits at most 8 seconds; a timeout disconnects through await().
    return await(future, 8);
  }

  /**
   * Tries the record that pair() writes with save(..., true) first, then the one read with false,
   * and promotes whichever opens; each failure disconnects before the next try.
   */
  public void connect(String id) throws Exception {
    if (connected(id)) return;
    JSONObject[] candidates = {store.read(id, true), store.read(id, false)};
    Exception lastError = null;
    for (JSONObject credentials : candidates) {
      if (credentials == null) continue;
      try {
        open(credentials);
        store.promote(id, credentials);
        localId = id;
        return;
      } catch (Exception error) {
        lastError = error;
        disconnect();
      }
    }
    // With no stored credentials at all, the user is asked to pair first.
    throw lastError == null
        ? new Exception("Parkoppla först med koden från SMS PAIR.")
        : lastError;
  }

  /**
   * The pairing code yields credentials that open a first session, over which new random
   * credentials are registered and then verified by a fresh connection.
   */
  public void pair(String id, String code) throws Exception {
    JSONObject config = PairingStore.parseCode(code);
    JSONObject old = store.read(id, false);
    // A pairing belongs to one Arctic Link; a code for another device must be added as a separate
    // device.
    if (old != null && !old.getString("deviceId").equals(config.getString("deviceId")))
      throw new Exception("Koden gäller en annan Arctic Link. Lägg till den som en separat enhet i appen.");
    // Hex encoding doubles the lengths: the username becomes "c-" plus 32 hex characters and the
    // password 64 hex characters.
    byte[] user = new byte[16];
    byte[] password = new byte[32];
    SecureRandom random = new SecureRandom();
    random.nextBytes(user);
    random.nextBytes(password);
    JSONObject credentials =
        new JSONObject()
            .put("deviceId", config.getString("deviceId"))
            .put("username", "c-" + FirmwarePackage.hex(user))
            .put("password", FirmwarePackage.hex(password));
    // Saved before registering, so a later connect() tries them even if this call does not finish.
    store.save(id, credentials, true);
    try {
      open(config);
      // Register the freshly generated credentials over the session opened with the pairing code.
      JSONObject result =
          exchange(
              "tt-pair",
              new JSONObject()
                  .put("username", credentials.getString("username"))
                  .put("password", credentials.getString("password")));
      if (!result.optBoolean("registered"))
        throw new Exception(result.optString("message", "Parkopplingen nekades."));
    } catch (Exception error) {
      // If registration failed or its reply was lost, continue only if the new credentials already
      // authenticate.
      try {
        disconnect();
        // If the new credentials cannot open a session either, the original registration error is
        // rethrown.
        try {
          open(credentials);
        } catch (Exception ignored) {
          throw error;
        }
      } catch (Exception failure) {
        disconnect();
        throw failure;
      }
    }
    try {
      // Reconnect with the just-registered credentials before making them the active pairing.
      disconnect();
      open(credentials);
      store.promote(id, credentials);
      localId = id;
    } catch (Exception error) {
      disconnect();
      throw error;
    }
  }

  /**
   * Returns 0 with no device, which makes every bulkChunk call fail its size check; for MTU 517 it
   * gives min(480, 493) = 480, and for MTU 23 it gives 0.
   */
  public int bulkBytes() {
    ESPDevice current = device;
    return current == null ? 0 : BleFrameSizing.binary(current.bleMtu());
  }

  /**
   * Message layout: 0xa5 marker, 4-byte little-endian offset, then data; offset 0x01020304 is
   * written as 04 03 02 01.
   */
  public int bulkChunk(int offset, byte[] data) throws Exception {
    if (data.length < 1 || data.length > bulkBytes()) throw new Exception("Ogiltig uppdateringsstorlek.");
    byte[] message = new byte[5 + data.length];
    message[0] = (byte) 0xa5;
    for (int index = 0; index < 4; index++) message[1 + index] = (byte) (offset >>> (8 * index));
    System.arraycopy(data, 0, message, 5, data.length);
    long started = SystemClock.elapsedRealtime();
    try {
      byte[] response = exchangeBytes("tt-data", message);
      // Reply: status byte followed by the next expected offset, little-endian.
      if (response.length != 5 || response[0] != 0) throw new Exception("Arctic Link avvisade uppdateringsblocket.");
      long nextOffset = 0;
      // Assembled in a long so the unsigned 32-bit value stays non-negative before the range
      // check.
      for (int index = 0; index < 4; index++) nextOffset |= (long) (response[1 + index] & 0xff) << (8 * index);
      if (nextOffset > 3000000L) throw new Exception("Ogiltig uppdateringskvittens.");
      // Timings are recorded for every attempt, successful or not; the catch records a failure and
      // rethrows.
      BulkTimings.block(data.length, SystemClock.elapsedRealtime() - started, true);
      return (int) nextOffset;
    } catch (Throwable failure) {
      BulkTimings.block(data.length, SystemClock.elapsedRealtime() - started, false);
      throw failure;
    }
  }

  /**
   * Works on a copy with v = 1 and a fresh id added; the newline ends the request, and the reply
   * must repeat the same v and id.
   */
  public JSONObject rpc(JSONObject request) throws Exception {
    String id = prefix + "-" + (++sequence);
    request = new JSONObject(request.toString()).put("v", 1).put("id", id);
    byte[] wire = (request + "\n").getBytes(StandardCharsets.UTF_8);
    // The request is sent as Base64 write chunks sized to the MTU; long replies are drained with
    // pull rounds.
    ESPDevice active = device;
    // Without a device MTU 23 is assumed, and legacy(23) falls back to 180 bytes; MTU 185 gives
    // ((185 - 43) / 4) * 3 = 105 bytes per chunk.
    int chunkBytes = BleFrameSizing.legacy(active == null ? 23 : active.bleMtu());
    ByteArrayOutputStream response = new ByteArrayOutputStream();
    for (int offset = 0; offset < wire.length; offset += chunkBytes) {
      JSONObject envelope =
          new JSONObject()
              .put("op", "write")
              .put(
                  "data",
                  Base64.getEncoder()
                      .encodeToString(
                          Arrays.copyOfRange(wire, offset, Math.min(offset + chunkBytes, wire.length))));
      JSONObject current = exchange("tt-data", envelope);
      // The pull-round count restarts for each write chunk, while the 16384-byte limit covers the
      // whole reply.
      int rounds = 0;
      while (true) {
        if (rounds >= 80 || response.size() > 16384) throw new Exception("För långt svar från Arctic Link.");
        if (current.has("chunk")) {
          byte[] chunk = Base64.getDecoder().decode(current.getString("chunk"));
          if (chunk.length > 240) throw new Exception("Ogiltigt protokollsvar.");
          response.write(chunk);
        }
        if (!current.getBoolean("more")) break;
        // A reply claiming more data but carrying no chunk would loop on empty pulls, so it is
        // rejected.
        if (!current.has("chunk")) {
          throw new Exception("Ofullständigt protokollsvar.");
        }
        current = exchange("tt-data", new JSONObject().put("op", "pull"));
        rounds++;
      }
    }
    String raw = new String(response.toByteArray(), StandardCharsets.UTF_8);
    int newline = raw.indexOf('\n');
    // The reply must be non-empty and contain exactly one newline, at its very end.
    if (response.size() > 16384 || newline != raw.length() - 1 || raw.isEmpty())
      throw new Exception("Ofullständigt svar från Arctic Link.");
    JSONObject result = new JSONObject(raw);
    if (result.getInt("v") != 1 || !id.equals(result.getString("id")))
      throw new Exception("Svaret tillhör en annan begäran.");
    if (!result.getBoolean("ok")) {
      // The error names the requested method and the device's message, or a default message if
      // none is given.
      throw new RpcRejectedException(
          request.optString("method"), result.getJSONObject("error").optString("message", "Arctic Link avvisade åtgärden."));
    }
    return result.getJSONObject("result");
  }
}
