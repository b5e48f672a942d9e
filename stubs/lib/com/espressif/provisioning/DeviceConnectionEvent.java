// Stand-in for the ESP provisioning library's DeviceConnectionEvent: a connection change, posted on
// EventBus from the main thread. It remembers its ESPDevice so ESPDevice.ownsEvent can tell.
package com.espressif.provisioning;

public class DeviceConnectionEvent {
    private final short eventType;
    final ESPDevice device;

    DeviceConnectionEvent(short eventType, ESPDevice device) {
        this.eventType = eventType;
        this.device = device;
    }

    public short getEventType() {
        return eventType;
    }
}
