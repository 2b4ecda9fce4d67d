/*
 * Scores a route by its template match, then drops the score to zero when the next restlet is a
 * JsonwpCommandHandler whose command expects a different HTTP method, so one URI can serve several
 * commands by method.
 */
package com.torlelin.image.agent;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;

public class MethodMatchingRoute extends TemplateRoute {
    final AppiumServer agent;

    public MethodMatchingRoute(AppiumServer agent, Router router, String uriPattern, Restlet target) {
        super(router, uriPattern, target);
        this.agent = agent;
    }

    @Override
    public float score(Request request, Response response) {
        float score = super.score(request, response);
        if (getNext() instanceof JsonwpCommandHandler) {
            JsonwpCommandHandler handler = (JsonwpCommandHandler) getNext();
            String methodName = request.getMethod().getName().toLowerCase();

            // A handler without a command keeps the template score and matches any method.
            if (handler.command == null) {
                return score;
            }
            if (!methodName.equals(handler.command.description.getMethodName().toLowerCase())) {
                score = 0;
            }
        }
        return score;
    }
}
