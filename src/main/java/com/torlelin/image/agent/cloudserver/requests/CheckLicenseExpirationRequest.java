/*
 * Asks the cloud server controller for the license expiration state and returns its answer
 * unchanged. If the call throws, the error is logged and getFailureResult's cannot-check-license
 * denial is returned instead.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerRequest;
import com.torlelin.image.agent.cloudserver.RequestLogger;

import org.apache.log4j.Logger;

public class CheckLicenseExpirationRequest implements CloudServerRequest {

    /**
     * Logs under RequestLogger's category rather than this class, like the other request classes.
     */
    private static Logger _log = Logger.getLogger(RequestLogger.class);
    private CloudServerController controller;

    public CheckLicenseExpirationRequest(CloudServerController controller) {
        this.controller = controller;
    }

    @Override
    public Object execute() {
        try {
            return controller.checkLicenseExpiration();
        } catch (Exception e) {
            return getFailureResult(e);
        }
    }

    @Override
    public Object getFailureResult(Throwable t) {
        // A null throwable logs the message without a stack trace; the result is the denial either
        // way.
        if (t != null)
            _log.error("Failed to " + toString(), t);
        else
            _log.error("Failed to " + toString());
        return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
    }

    public String toString() {
        return "Check Licence Expiration request";
    }

}
