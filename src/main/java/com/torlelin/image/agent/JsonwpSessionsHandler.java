/*
 * Answers GET on the sessions URL with a JSON array of the sessions that still have a controller.
 * Each entry is the session id plus an empty capabilities map. It reuses the base handler's method
 * check and JSON writer but never runs a command, so a null command does not matter here.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.AppiumCommand;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

class JsonwpSessionsHandler extends JsonwpCommandHandler {
    /**
     * Hides the inherited server field with the same instance.
     */
    final AppiumServer server;

    public JsonwpSessionsHandler(AppiumServer server, AppiumCommand command) {
        super(server, command);
        this.server = server;
    }

    @Override
    public void handle(Request request, Response response) {
        super.logAndHandle(request, response);

        if (!checkMethod(request, response, "get")) {
            return;
        }

        ArrayList<Object> sessions = new ArrayList<>();

        for (String clientSessionId : server.sessions.keySet()) {
            // Built the same way as in JsonwpCommandHandler, so only sessions that a command
            // request could still reach are listed.
            String clientId = "clientID:jsonwp:version=1.00:" + clientSessionId;
            ControllerInterface controllerInterface = server.controllerManager.getController(clientId);
            if (controllerInterface == null) {
                continue;
            }

            Map<String, Object> session = new HashMap<>();
            session.put("id", clientSessionId);
            session.put("capabilities", new HashMap<String, Object>());
            sessions.add(session);
        }

        String strBody = new Gson().toJson(sessions);

        respondWithJson(strBody, response);
    }
}
