/*
 * Ends a JSONWP session in order. The inherited handling runs the quit command first. Then the
 * session is removed from the server's table. Its controller, found under the JSONWP client id
 * built from the session id, is released through AppiumServer.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.AppiumCommand;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Runs the command that ends a session, then drops the session and releases its controller, so
 * later requests with its id answer "no such session".
 */
class QuitSessionHandler extends JsonwpCommandHandler {

    public QuitSessionHandler(AppiumServer server, AppiumCommand command) {
        super(server, command);
    }

    @Override
    public void handle(Request request, Response response) {
        // The command runs while the session is still registered; removal comes only afterwards.
        super.handle(request, response);
        String sessionId = getSessionId(request);
        // A missing id, or a session already removed, returns here, so a repeated quit does not
        // release the controller again.
        if (sessionId == null || server.sessions.remove(sessionId) == null) {
            return;
        }
        // Must equal the id under which the session's controller was created. Otherwise
        // getController finds nothing, and the controller stays until idle release.
        String clientId = "clientID:jsonwp:version=1.00:" + sessionId;
        ControllerInterface controller = server.controllerManager.getController(clientId);
        if (controller != null) {
            AppiumServer.releaseSession(controller, clientId);
        }
    }
}
