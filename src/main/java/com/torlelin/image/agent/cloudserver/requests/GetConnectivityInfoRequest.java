/*
 * Builds its own controller from the studio session and asks it for connectivity info. On success
 * it copies the controller's user name into the session, and it closes the controller when done.
 * An exception inside execute yields a disconnected, general-failure info without logging.
 * getFailureResult logs and gives ConnectivityInfo.createFailure instead.
 */
package com.torlelin.image.agent.cloudserver.requests;

import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerRequest;
import com.torlelin.image.agent.cloudserver.ConnectionError;
import com.torlelin.image.agent.cloudserver.ConnectionStatus;
import com.torlelin.image.agent.cloudserver.ConnectivityInfo;
import com.torlelin.image.agent.cloudserver.RequestLogger;
import com.torlelin.imagestudio.StudioSession;

import org.apache.log4j.Logger;

public class GetConnectivityInfoRequest implements CloudServerRequest {
    private static Logger _log = Logger.getLogger(RequestLogger.class);
    private CloudServerController controller = null;
    private StudioSession studio = null;
    private boolean forceReconnect;

    public GetConnectivityInfoRequest(StudioSession studio, boolean forceReconnect) {
        this.studio = studio;
        // The controller is closed at the end of every execute and nothing here recreates it. A
        // second execute on the same instance therefore reuses the closed controller.
        this.controller = CloudServerController.create(studio);
        this.forceReconnect = forceReconnect;
    }

    @Override
    public Object execute() {
        try {
            try {
                ConnectivityInfo info = controller.getConnectivityInfo(forceReconnect);
                // A null studio still gets the info; only the user name copy is skipped.
                if (studio != null)
                    studio.setUserName(controller.getUserName());
                return info;
            } catch (Exception ex) {
                return new ConnectivityInfo(ConnectionStatus.DISCONNECTED,
                        ConnectionError.GENERAL_FAILURE);
            }
        } finally {
            // Closing runs after either return, including the fallback one.
            if (controller != null)
                controller.close();
        }
    }

    @Override
    public Object getFailureResult(Throwable t) {
        if (t != null)
            _log.error("Failed to " + toString(), t);
        else
            _log.error("Failed to " + toString());
        return ConnectivityInfo.createFailure();
    }

    public String toString() {
        return "Get connectivity info request";
    }
}
