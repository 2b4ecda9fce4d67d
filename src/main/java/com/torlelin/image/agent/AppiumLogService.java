/*
 * Replaces the default access logging of the JSON Wire Protocol server: an inbound filter stamps
 * each request with its arrival time, then after handling logs the response with its duration and
 * the server's port at debug level.
 */
package com.torlelin.image.agent;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.routing.Filter;
import org.restlet.service.LogService;

/**
 * Writes the access log of the JSON Wire Protocol server to log4j.
 */
public class AppiumLogService extends LogService {
    private static Logger _log = Logger.getLogger(AppiumLogService.class);
    private static final String START_TIME = "agent.requestStartTime";

    private final AppiumServer server;

    public AppiumLogService(AppiumServer server) {
        this.server = server;
    }

    @Override
    public Filter createInboundFilter(Context context) {
        return new Filter(context) {
            @Override
            protected int beforeHandle(Request request, Response response) {
                // The start time rides in the request's own attributes, so concurrent requests
                // each keep theirs.
                request.getAttributes().put(START_TIME, System.currentTimeMillis());
                // CONTINUE passes the request on to the next handler.
                return CONTINUE;
            }

            @Override
            protected void afterHandle(Request request, Response response) {
                if (isLoggable(request)) {
                    long start = (Long) request.getAttributes().get(START_TIME);
                    // Duration in milliseconds, narrowed to int because getResponseLogMessage
                    // takes an int.
                    int duration = (int) (System.currentTimeMillis() - start);
                    _log.debug("port " + server.getPort() + ": " + getResponseLogMessage(response, duration));
                }
            }
        };
    }
}
