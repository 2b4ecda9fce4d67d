/*
 * Returns the controller's user info. On an exception it logs the error and returns null, so
 * callers must handle a null result.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerRequest;
import com.torlelin.image.agent.cloudserver.RequestLogger;

import org.apache.log4j.Logger;

public class GetUserInfoRequest implements CloudServerRequest {

    private static Logger _log = Logger.getLogger(RequestLogger.class);
    /**
     * Package-private, so code in the same package can read it directly.
     */
    CloudServerController controller;

    public GetUserInfoRequest(CloudServerController controller) {
        this.controller = controller;
    }

    @Override
    public Object execute() {
        try {
            // Whatever the controller returns, including null, is passed through.
            return controller.getUserInfo();
        } catch (Exception e) {
            return getFailureResult(e);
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
        // A failure gives null, not an empty object.
        return null;
    }

    @Override
    public String toString() {
        return "Get User Info request";
    }
}
