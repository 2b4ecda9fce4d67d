/*
 * Predicates and formatters over the device and SIM card records the cloud server reports. The
 * agent lookup asks the cloud server controller for its device list and turns any failure into a
 * logged null, so callers must read null as either an unknown device or an unreachable server; the
 * rest are pure functions over the records.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.image.agent.cloudserver.CloudServerController;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Rules over the devices and SIM cards that the cloud server lists.
 */
public final class DeviceFilters {
    private static Logger _log = Logger.getLogger(DeviceFilters.class);

    private DeviceFilters() {
    }

    /**
     * The agent the cloud server lists the device under; null when the device is unknown or the
     * server cannot be asked.
     */
    public static String findAgentId(String udid) {
        try {
            // Takes the first listed device whose udid equals the argument; a record with a null
            // udid throws here and is caught below like any other failure.
            return CloudServerController.CONTROLLER.getDevices().stream()
                    .filter(device -> device.getUdid().equals(udid))
                    .map(CloudServerDeviceInfo::getAgent)
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            _log.error("Failed to find the agent of device " + udid, e);
            return null;
        }
    }

    /**
     * Android and iOS devices are supported.
     */
    public static boolean isSupportedDevice(CloudServerDeviceInfo device) {
        // Compared ignoring case, so "Android" and "IOS" both pass.
        return "android".equalsIgnoreCase(device.getOs()) || "ios".equalsIgnoreCase(device.getOs());
    }

    public static boolean isNonOfflineDevice(CloudServerDeviceInfo device) {
        // Exact, case-sensitive comparison: only "offline" is excluded, so a null or differently
        // cased status counts as not offline.
        return !"offline".equals(device.getDeviceStatus());
    }

    public static String[] toSimCardNames(List<CloudServerSim> simCards) {
        return simCards.stream().map(CloudServerSim::getName).toArray(String[]::new);
    }

    /**
     * "name (scid), ..." for each card.
     */
    public static String formatSimCards(List<CloudServerSim> simCards) {
        // Cards A with scid 1 and B with scid 2 give "A (1), B (2)"; an empty list gives "".
        return simCards.stream().map(sim -> sim.getName() + " (" + sim.getScid() + ")").collect(Collectors.joining(", "));
    }
}
