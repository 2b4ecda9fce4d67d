/*
 * Checks DeviceManager's three devices, AND13-0001, IOS16-0002 and IOS8-0003, against attribute
 * queries. It also checks IosDeviceUtils version lookup and Device reservation across a
 * DeviceManager reset.
 */
package com.torlelin.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.ios.IosDeviceUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DeviceManagerTest {

    /**
     * Returns the serial numbers of matching devices in getDevices order. The query is evaluated
     * lazily in the filter, so a malformed query throws only when collect runs.
     */
    private static List<String> matching(String query) {
        return DeviceManager.getInstance().getDevices().stream().filter(d -> d.matches(query))
                .map(Device::getSerialNumber).collect(Collectors.toList());
    }

    @Test
    void queriesMatchDeviceAttributes() {
        assertEquals(List.of("AND13-0001"), matching("@os='android' and @version='13'"));
        assertEquals(List.of("IOS16-0002", "IOS8-0003"), matching("@os='ios'"));
        // A blank query selects every device.
        assertEquals(3, matching(" ").size());
        assertTrue(matching("@serialnumber='nope'").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> matching("@os=="));
        assertNull(DeviceManager.getInstance().getDevice("nope"));
    }

    @Test
    void iosVersionIsMajorMinorOfIosDevicesOnly() {
        // Only major.minor is kept: the device ControllerTest locks as version 8.4.1 reports 8.4
        // here.
        assertEquals(8.4, IosDeviceUtils.getIosVersion("IOS8-0003"));
        assertEquals(16.4, IosDeviceUtils.getIosVersion("IOS16-0002"));
        // Android serials and unknown serials both give null rather than an error.
        assertNull(IosDeviceUtils.getIosVersion("AND13-0001"));
        assertNull(IosDeviceUtils.getIosVersion("nope"));
    }

    @Test
    void reservationBelongsToOneClientAndOutlivesReset() {
        Device device = DeviceManager.getInstance().getDevice("IOS8-0003");
        // Reserving again by the owner succeeds. Another client is refused, and its release leaves
        // the owner unchanged.
        assertTrue(device.reserve("client-1"));
        assertTrue(device.reserve("client-1"));
        assertFalse(device.reserve("client-2"));
        device.release("client-2");
        assertEquals("client-1", device.getOwner());

        device.getPhone().setSetting("wifi", "false");
        // reset restores the phone state, so wifi reads true again, but the reservation survives.
        DeviceManager.getInstance().reset();
        Device fresh = DeviceManager.getInstance().getDevice("IOS8-0003");
        assertEquals("client-1", fresh.getOwner());
        assertEquals("true", fresh.getPhone().setting("wifi"));

        // Releasing at the end frees the device for other tests, since DeviceManager is shared.
        fresh.release("client-1");
        assertTrue(fresh.reserve("client-2"));
        fresh.release("client-2");
    }
}
