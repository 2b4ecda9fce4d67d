/*
 * Fetches the cloud application list from the controller. On any exception it logs the error and
 * returns an empty list instead.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerRequest;
import com.torlelin.image.agent.cloudserver.RequestLogger;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetAllCloudApplicationsRequest implements CloudServerRequest {
    /**
     * Logs under RequestLogger's category rather than this class.
     */
    private static Logger _log = Logger.getLogger(RequestLogger.class);
    private CloudServerController controller;

    public GetAllCloudApplicationsRequest(CloudServerController controller) {
        this.controller = controller;
    }

    @Override
    public Object execute() {
        try {
            // The controller's result is returned unchanged, with no filtering.
            return controller.getApplications();
        } catch (Exception e) {
            return getFailureResult(e);
        }
    }

    @Override
    public Object getFailureResult(Throwable t) {
        // A null throwable logs the message alone. The empty ArrayList means callers get a list
        // rather than null on failure.
        if (t != null) {
            _log.error("Failed to " + toString(), t);
        } else {
            _log.error("Failed to " + toString());
        }
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return "get all cloud applications request";
    }
}
