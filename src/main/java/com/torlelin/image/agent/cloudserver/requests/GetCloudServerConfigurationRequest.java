/*
 * Reads the cloud server configuration through the controller. If that call throws, the error is
 * logged and an empty string-to-string map is returned instead.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerRequest;
import com.torlelin.image.agent.cloudserver.RequestLogger;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class GetCloudServerConfigurationRequest implements CloudServerRequest {
    /**
     * Uses RequestLogger's category, shared with the other request classes.
     */
    private static Logger _log = Logger.getLogger(RequestLogger.class);
    private CloudServerController controller;

    public GetCloudServerConfigurationRequest(CloudServerController controller) {
        this.controller = controller;
    }

    @Override
    public Object execute() {
        try {
            return controller.getCloudServerConfiguration();
        } catch (Exception e) {
            return getFailureResult(e);
        }
    }

    @Override
    public Object getFailureResult(Throwable t) {
        if (t != null)
            _log.error("Failed to " + toString(), t);
        else
            _log.error("Failed to " + toString());

        // An empty map rather than null: callers get a map on failure, and any key lookup in it
        // finds nothing.
        return new HashMap<String, String>();
    }

    @Override
    public String toString() {
        return "Get Cloud Server Configuration request";
    }


}
