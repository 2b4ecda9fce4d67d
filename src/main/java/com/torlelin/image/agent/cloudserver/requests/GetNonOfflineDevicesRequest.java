/*
 * Lists the cloud server's devices and keeps those that DeviceFilters counts as non-offline,
 * through the isNotOffline wrapper. Any exception gives an empty list.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.DeviceFilters;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerRequest;
import com.torlelin.image.agent.cloudserver.RequestLogger;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class GetNonOfflineDevicesRequest implements CloudServerRequest {
    private static Logger _log = Logger.getLogger(RequestLogger.class);
    private CloudServerController controller;

    public GetNonOfflineDevicesRequest(CloudServerController controller) {
        this.controller = controller;
    }

    @Override
    public Object execute() {
        try {
            // Unlike GetDevicesRequest, there is no status string or supported-device check here
            // beyond DeviceFilters.isNonOfflineDevice. An exception from it or from getDevices
            // drops the whole result.
            return this.controller.getDevices().stream()
                    .filter(this::isNotOffline).collect(Collectors.toList());
        } catch (Exception e) {
            return getFailureResult(e);
        }
    }

    private boolean isNotOffline(CloudServerDeviceInfo device) {
        return DeviceFilters.isNonOfflineDevice(device);
    }

    @Override
    public Object getFailureResult(Throwable t) {
        if (t != null) {
            _log.error("Failed to " + toString(), t);
        } else {
            _log.error("Failed to " + toString());
        }
        // A null throwable logs the message alone; the empty list is typed for device info.
        return new ArrayList<CloudServerDeviceInfo>();
    }

    @Override
    public String toString() {
        return "Get Non Offline Devices request";
    }

}
