/*
 * Passes the agentId given at construction to controller.getMssbDevicesForDhm and returns its
 * result unchanged. When the call throws, the error is logged and an empty list comes back.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerRequest;
import com.torlelin.image.agent.cloudserver.RequestLogger;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetMssbDevicesForDhmRequest implements CloudServerRequest {
    /**
     * Logs under RequestLogger's category, not this class.
     */
    private static Logger _log = Logger.getLogger(RequestLogger.class);
    /**
     * Set once in the constructor; read only by execute and toString.
     */
    private String agentId;
    private CloudServerController controller;

    public GetMssbDevicesForDhmRequest(CloudServerController controller, String agentId) {
        this.agentId = agentId;
        this.controller = controller;
    }

    @Override
    public Object execute() {
        try {
            return controller.getMssbDevicesForDhm(agentId);
        } catch (Exception e) {
            return this.getFailureResult(e);
        }
    }

    @Override
    public Object getFailureResult(Throwable t) {
        // A null throwable logs the message without a stack trace.
        if (t != null) {
            _log.error("Failed to " + toString(), t);
        } else {
            _log.error("Failed to " + toString());
        }

        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return "get list mssb devices for DHM request";
    }
}
