// Stand-in for the ESP provisioning library's ESPDevice: runs the real security-2 session through
// Security2 and encrypts every endpoint exchange; the radio is replaced by direct calls to the
// Peripheral registered for the Bluetooth address.
package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.ResponseListener;
import com.espressif.provisioning.security.Security;
import com.espressif.provisioning.security.Security2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class ESPDevice {
    /** The far end of the radio: what a BLE peripheral answers on its provisioning service. */
    public interface Peripheral {
        String versionInfo();

        int mtu();

        byte[] exchange(String endpoint, byte[] data) throws Exception;
    }

    // What the phone side asks for in the MTU exchange.
    private static final int PHONE_MTU = 247;
    private static final Map<String, Peripheral> PERIPHERALS = new ConcurrentHashMap<>();
    // One worker for every device, so replies reach listeners off the main thread and in order.
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "esp-device");
                thread.setDaemon(true);
                return thread;
            });

    private final Handler main = new Handler(Looper.getMainLooper());
    private String userName;
    private String proofOfPossession;
    private String versionInfo;
    private volatile Peripheral peripheral;
    private volatile Security security;

    public ESPDevice(Context context, ESPConstants.TransportType transport, ESPConstants.SecurityType securityType) {
    }

    public static void register(String address, Peripheral peripheral) {
        PERIPHERALS.put(address, peripheral);
    }

    public static void unregister(String address) {
        PERIPHERALS.remove(address);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setProofOfPossession(String proofOfPossession) {
        this.proofOfPossession = proofOfPossession;
    }

    /** Connection events are posted from the main thread, where a radio reports them. */
    private void post(short eventType) {
        DeviceConnectionEvent event = new DeviceConnectionEvent(eventType, this);
        main.post(() -> EventBus.getDefault().post(event));
    }

    public void connectBLEDevice(BluetoothDevice device, String primaryServiceUuid) {
        Peripheral found = PERIPHERALS.get(device.getAddress());
        if (found != null) {
            versionInfo = found.versionInfo();
            peripheral = found;
        }
        post(found == null ? ESPConstants.EVENT_DEVICE_CONNECTION_FAILED : ESPConstants.EVENT_DEVICE_CONNECTED);
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public boolean ownsEvent(DeviceConnectionEvent event) {
        return event.device == this;
    }

    public int bleMtu() {
        Peripheral link = peripheral;
        return link == null ? 23 : Math.min(PHONE_MTU, link.mtu());
    }

    /** Only the radio's write mode changes with bulk transfer, and there is no radio here. */
    public void setBulkTransfer(boolean enabled) {
    }

    public void initSession(ResponseListener listener) {
        Peripheral link = peripheral;
        String user = userName;
        String pop = proofOfPossession;
        WORKER.execute(() -> {
            try {
                if (link == null) throw new Exception("Not connected");
                Security session = new Security2(user, pop);
                byte[] request = session.getNextRequestInSession(null);
                while (request != null)
                    request = session.getNextRequestInSession(link.exchange("prov-session", request));
                if (peripheral != link) throw new Exception("Disconnected");
                security = session;
            } catch (Exception e) {
                listener.onFailure(e);
                return;
            }
            listener.onSuccess(null);
        });
    }

    public void sendDataToCustomEndPoint(String path, byte[] data, ResponseListener listener) {
        exchange(path, data, listener);
    }

    public void sendDataOnEstablishedSession(String path, byte[] data, ResponseListener listener) {
        exchange(path, data, listener);
    }

    private void exchange(String path, byte[] data, ResponseListener listener) {
        WORKER.execute(() -> {
            byte[] reply;
            try {
                Peripheral link = peripheral;
                Security session = security;
                if (link == null || session == null) throw new Exception("No established session");
                reply = session.decrypt(link.exchange(path, session.encrypt(data)));
            } catch (Exception e) {
                listener.onFailure(e);
                return;
            }
            listener.onSuccess(reply);
        });
    }

    public void disconnectDevice() {
        peripheral = null;
        security = null;
        post(ESPConstants.EVENT_DEVICE_DISCONNECTED);
    }
}
