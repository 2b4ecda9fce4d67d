/*
 * Routes requests through MethodMatchingRoute instances, so each route's score also checks the
 * HTTP method against its handler's command, and resources are located with RouteFinder.
 */
package com.torlelin.image.agent;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.engine.component.InternalRouter;
import org.restlet.routing.TemplateRoute;

public class AgentRouter extends InternalRouter {
    final AppiumServer agent;

    public AgentRouter(AppiumServer agent, Context context) {
        super(context);
        this.agent = agent;
        setFinderClass(RouteFinder.class);
    }

    @Override
    protected TemplateRoute createRoute(String uriPattern, Restlet target, int matchingMode) {
        // Matching mode and query matching are copied onto the route so it behaves like the
        // router's default routes.
        final MethodMatchingRoute route = new MethodMatchingRoute(agent, this, uriPattern, target);
        route.getTemplate().setMatchingMode(matchingMode);
        route.setMatchingQuery(this.getDefaultMatchingQuery());
        return route;
    }
}
