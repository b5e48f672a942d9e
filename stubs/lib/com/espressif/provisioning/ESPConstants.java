// Stand-in for the ESP provisioning library's ESPConstants: the transport, the security scheme and
// the connection event codes this app uses.
package com.espressif.provisioning;

public class ESPConstants {
    public static final short EVENT_DEVICE_CONNECTED = 1;
    public static final short EVENT_DEVICE_DISCONNECTED = 2;
    public static final short EVENT_DEVICE_CONNECTION_FAILED = 3;

    public enum TransportType { TRANSPORT_BLE }

    public enum SecurityType { SECURITY_2 }
}
