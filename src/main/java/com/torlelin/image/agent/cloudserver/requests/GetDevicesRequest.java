/*
 * Lists the cloud server's devices, keeping only those whose status is exactly "online" and that
 * DeviceFilters accepts as supported. Any failure returns an empty list.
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

public class GetDevicesRequest implements CloudServerRequest {
    private static Logger _log = Logger.getLogger(RequestLogger.class);
    private CloudServerController controller;

    public GetDevicesRequest(CloudServerController controller) {
        this.controller = controller;
    }

    @Override
    public Object execute() {
        try {
            // The status match is case-sensitive, so "Online" is dropped. An exception anywhere in
            // the stream, including one thrown inside a filter, discards the whole result, and the
            // catch returns an empty list.
            return this.controller.getDevices().stream()
                    .filter(device -> device.getDeviceStatus().equals("online"))
                    .filter(device -> DeviceFilters.isSupportedDevice(device)).collect(Collectors.toList());
        } catch (Exception e) {
            return this.getFailureResult(e);
        }
    }

    @Override
    public Object getFailureResult(Throwable t) {
        if (t != null) {
            _log.error("Failed to " + toString(), t);
        } else {
            _log.error("Failed to " + toString());
        }

        // A null throwable logs the message alone.
        return new ArrayList<CloudServerDeviceInfo>();
    }

    @Override
    public String toString() {
        return "Get devices request";
    }

}
