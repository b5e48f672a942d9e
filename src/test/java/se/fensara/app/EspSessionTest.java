/*
 * Runs a security-2 session through ESPDevice against an ArcticLink over Robolectric's Bluetooth
 * shadows. The test scans for the Link's service and connects using the username and proof from
 * the Link's PAIR code. It registers a new user over the tt-pair endpoint, then reconnects as that
 * user and sends one base64-framed request line over tt-data. Connection results arrive as
 * DeviceConnectionEvent posts on the default EventBus on the main thread, so each connect idles
 * the main looper before reading them. A final connect with a wrong proof must make initSession
 * fail.
 */
package se.fensara.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.ParcelUuid;

import com.espressif.provisioning.DeviceConnectionEvent;
import com.espressif.provisioning.ESPConstants;
import com.espressif.provisioning.ESPDevice;
import com.espressif.provisioning.listeners.ResponseListener;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.fensara.stub.ArcticLink;

/** A security-2 session through the ESPDevice replacement against the Arctic Link stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EspSessionTest {
  private static final String ADDRESS = "24:0A:C4:12:34:56";

  /**
   * Registered on the default EventBus; MAIN delivery means events appear only after the main
   * looper is idled.
   */
  public static class Events {
    final List<DeviceConnectionEvent> seen = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(DeviceConnectionEvent event) {
      seen.add(event);
    }
  }

  /**
   * Turns listener callbacks into a future, so the test can block with a timeout and see failures
   * as ExecutionException.
   */
  private static ResponseListener into(CompletableFuture<byte[]> future) {
    return new ResponseListener() {
      @Override
      public void onSuccess(byte[] returnData) {
        future.complete(returnData);
      }

      @Override
      public void onFailure(Exception e) {
        future.completeExceptionally(e);
      }
    };
  }

  /**
   * User name and proof must be set before connectBLEDevice, since the session is opened with
   * them. After idling, the newest event must belong to this device, have type 1, and come with
   * version info that reports sec_ver 2.
   */
  private static ESPDevice connect(BluetoothDevice radio, Events events, String user, String pop)
      throws Exception {
    ESPDevice device =
        new ESPDevice(
            RuntimeEnvironment.getApplication(),
            ESPConstants.TransportType.TRANSPORT_BLE,
            ESPConstants.SecurityType.SECURITY_2);
    device.setUserName(user);
    device.setProofOfPossession(pop);
    // The same service UUID the scan filters on.
    device.connectBLEDevice(radio, "8b4f2000-1c54-4df0-9b3e-e0b1ddccb701");
    shadowOf(Looper.getMainLooper()).idle();
    DeviceConnectionEvent event = events.seen.get(events.seen.size() - 1);
    assertTrue(device.ownsEvent(event));
    assertEquals(1, event.getEventType());
    assertEquals(2, new JSONObject(device.getVersionInfo()).getJSONObject("prov").getInt("sec_ver"));
    return device;
  }

  /**
   * Sends UTF-8 JSON and waits up to 10 s; a failure or a timeout throws out of get.
   */
  private static JSONObject send(ESPDevice device, String endpoint, JSONObject request)
      throws Exception {
    CompletableFuture<byte[]> reply = new CompletableFuture<>();
    device.sendDataToCustomEndPoint(endpoint, request.toString().getBytes(UTF_8), into(reply));
    return new JSONObject(new String(reply.get(10, TimeUnit.SECONDS), UTF_8));
  }

  @Test
  public void sessionCarriesEncryptedRequestsAndWrongProofFails() throws Exception {
    BluetoothAdapter adapter =
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    // The adapter must be enabled for the LE scanner to be available.
    shadowOf(adapter).setEnabled(true);
    ArcticLink link = new ArcticLink("AL-240AC4123456", ADDRESS);
    JSONObject code = PairingStore.parseCode(link.pairReply());
    Events events = new Events();
    EventBus.getDefault().register(events);
    try {
      // The advertisement reaches a scan filtered on the Link's service.
      List<ScanResult> found = new ArrayList<>();
      adapter
          .getBluetoothLeScanner()
          .startScan(
              List.of(
                  new ScanFilter.Builder()
                      .setServiceUuid(ParcelUuid.fromString("8b4f2000-1c54-4df0-9b3e-e0b1ddccb701"))
                      .build()),
              new ScanSettings.Builder().build(),
              new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                  found.add(result);
                }
              });
      // The scan result is read right after advertise(), so it has already been delivered by then.
      assertTrue(link.advertise());
      assertEquals("AL-240AC4123456", found.get(0).getScanRecord().getDeviceName());
      BluetoothDevice radio = found.get(0).getDevice();

      // The PAIR code opens a session; tt-pair registers a user over it, encrypted both ways.
      ESPDevice device =
          connect(radio, events, code.getString("username"), code.getString("password"));
      CompletableFuture<byte[]> session = new CompletableFuture<>();
      device.initSession(into(session));
      // Waits for the handshake before any endpoint is used.
      session.get(10, TimeUnit.SECONDS);
      assertTrue(
          send(device, "tt-pair", new JSONObject().put("username", "c-1").put("password", "abc"))
              .getBoolean("registered"));

      // The registered user's session: tt-data framing answers a one-line request.
      device.disconnectDevice();
      device = connect(radio, events, "c-1", "abc");
      session = new CompletableFuture<>();
      device.initSession(into(session));
      session.get(10, TimeUnit.SECONDS);
      // One JSON line ending in a newline, sent base64-encoded. more=false means the whole reply
      // came in one chunk; the unknown method is answered with ok=false and the same id.
      String line = "{\"v\":1,\"id\":\"t-1\",\"method\":\"no.such\"}\n";
      JSONObject answer =
          send(
              device,
              "tt-data",
              new JSONObject()
                  .put("op", "write")
                  .put("data", Base64.getEncoder().encodeToString(line.getBytes(UTF_8))));
      assertFalse(answer.getBoolean("more"));
      JSONObject rpc =
          new JSONObject(new String(Base64.getDecoder().decode(answer.getString("chunk")), UTF_8));
      assertEquals("t-1", rpc.getString("id"));
      assertFalse(rpc.getBoolean("ok"));

      // A wrong proof of possession ends in initSession's failure path.
      ESPDevice wrong = connect(radio, events, "c-1", "abd");
      CompletableFuture<byte[]> refused = new CompletableFuture<>();
      wrong.initSession(into(refused));
      try {
        refused.get(10, TimeUnit.SECONDS);
        fail("wrong proof of possession accepted");
      } catch (ExecutionException expected) {
      }
    } finally {
      // Unregistering the subscriber and the address in finally leaves the bus and the device
      // registry without this test's entries.
      EventBus.getDefault().unregister(events);
      ESPDevice.unregister(ADDRESS);
    }
  }
}
