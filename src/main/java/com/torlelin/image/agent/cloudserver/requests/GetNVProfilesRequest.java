/*
 * Fetches the NV profiles from the controller and returns them as is. If the call throws, the
 * error is logged and an empty list comes back.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerRequest;
import com.torlelin.image.agent.cloudserver.RequestLogger;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetNVProfilesRequest implements CloudServerRequest {

    private static Logger _log = Logger.getLogger(RequestLogger.class);
    /**
     * Package-private, unlike most of the other request classes' controller fields, so code in the
     * same package can read or replace it.
     */
    CloudServerController controller;

    public GetNVProfilesRequest(CloudServerController controller) {
        this.controller = controller;
    }

    @Override
    public Object execute() {
        try {
            return controller.getNVProfiles();
        } catch (Exception e) {
            return getFailureResult(e);
        }
    }

    @Override
    public Object getFailureResult(Throwable t) {
        // A null throwable logs the message alone.
        if (t != null) {
            _log.error("Failed to " + toString(), t);
        } else {
            _log.error("Failed to " + toString());
        }

        return new ArrayList<String>();
    }

    @Override
    public String toString() {
        return "Get NV profiles request";
    }

}
