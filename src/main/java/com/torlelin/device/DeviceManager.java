/*
 * Keeps one shared map from serial number to Device, filled lazily from the bridge's phone list
 * the first time it is needed. Every scan builds fresh Device objects but copies each previous
 * owner onto the new object with the same serial, so reservations survive a reset. All public
 * methods lock the instance, so scans and lookups never interleave.
 */
package com.torlelin.device;

import com.torlelin.device.bridge.DeviceBridge;
import com.torlelin.device.bridge.Phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The attached devices as the bridge lists them; a device keeps its owner across re-scans. */
public class DeviceManager {

    private static final DeviceManager INSTANCE = new DeviceManager();

    /**
     * Order follows the bridge's list; a serial listed twice keeps only the later phone.
     */
    private final Map<String, Device> devices = new LinkedHashMap<>();

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public synchronized List<Device> getDevices() {
        // Returns a copy, so callers can iterate while another thread rescans.
        return new ArrayList<>(scanned().values());
    }

    /** The attached device with this serial number, null when there is none. */
    public synchronized Device getDevice(String serial) {
        return scanned().get(serial);
    }

    /** Re-scans the bridge: every phone starts again from its stored state. */
    public synchronized void reset() {
        DeviceBridge.getInstance().reset();
        scan();
    }

    private Map<String, Device> scanned() {
        // An empty map triggers a scan, so while the bridge lists no phones every call asks it
        // again.
        if (devices.isEmpty()) {
            scan();
        }
        return devices;
    }

    private void scan() {
        // The previous map is copied before clearing because its owners are still needed after the
        // clear.
        Map<String, Device> old = new LinkedHashMap<>(devices);
        devices.clear();
        for (Phone phone : DeviceBridge.getInstance().list()) {
            Device device = new Device(phone);
            Device before = old.get(phone.serial());
            // reserve succeeds here because the new Device has no owner yet.
            if (before != null && before.getOwner() != null) {
                device.reserve(before.getOwner());
            }
            devices.put(phone.serial(), device);
        }
    }
}
