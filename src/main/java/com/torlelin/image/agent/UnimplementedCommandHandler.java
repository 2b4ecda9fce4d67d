/*
 * Answers each request routed to it, after logging, with an UNIMPLEMENTED_COMMAND error carrying
 * the session id taken from the request; no HTTP method check is made here.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.AppiumCommand;

import org.restlet.Request;
import org.restlet.Response;

class UnimplementedCommandHandler extends JsonwpCommandHandler {
    final AppiumServer agent;

    public UnimplementedCommandHandler(AppiumServer agent, AppiumCommand command) {
        super(agent, command);
        this.agent = agent;
    }

    @Override
    public void handle(Request request, Response response) {
        super.logAndHandle(request, response);
        respondWithError(getSessionId(request), ErrorCode.UNIMPLEMENTED_COMMAND.statusCode, response, "Unimplemented command", null);
    }
}
