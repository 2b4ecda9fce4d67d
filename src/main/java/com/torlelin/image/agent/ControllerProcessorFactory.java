/*
 * Chooses the controller for each XML-RPC request. It validates the request's user name with
 * XmlRpcAgent, derives the client id, and looks up or creates that client's controller under the
 * manager's lock. It then records the call and marks the client running before returning the
 * controller to run the method. The matching setRunning(false) comes from ThreadWorkerFactory when
 * the call ends.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ControllerInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;

/**
 * Hands each XML-RPC request the Controller of its client. The client id is the HTTP basic-auth
 * user name of the request (e.g. http://clientID:Python:version=1.00:abc@localhost:8889/); requests
 * without one share a single controller.
 */
public class ControllerProcessorFactory implements RequestProcessorFactoryFactory.RequestProcessorFactory {
    static final String SHARED_CLIENT_ID = "clientID:shared";

    private final ControllerManager controllerManager;

    public ControllerProcessorFactory(ControllerManager controllerManager) {
        this.controllerManager = controllerManager;
    }

    @Override
    public Object getRequestProcessor(XmlRpcRequest request) {
        // Validation comes first, with the raw user name (null when there is none), before any
        // controller is looked up or created.
        XmlRpcAgent.validateClientSession(userName(request));
        String clientId = clientId(request);
        ControllerInterface controller;
        // Locking the manager, whose createController is synchronized on the same instance, makes
        // the check and the create one step, so two first requests of a client do not each create
        // a controller.
        synchronized (controllerManager) {
            controller = controllerManager.getController(clientId);
            if (controller == null) {
                // commandTimeout is in seconds: 30 gives 30000 ms. Zero or negative gives null,
                // which the manager treats as no idle release.
                Integer timeout = XmlRpcAgent.commandTimeout > 0 ? XmlRpcAgent.commandTimeout * 1000 : null;
                controller = controllerManager.createController(request, clientId, timeout);
            }
        }
        List<String> args = new ArrayList<>();
        // The parameters become strings only for the call log.
        for (int i = 0; i < request.getParameterCount(); i++) {
            args.add(String.valueOf(request.getParameter(i)));
        }
        controllerManager.logCall(controller, clientId, request.getMethodName(), args);
        // Marked running after logCall, so the reaper treats the call as active from here until
        // the worker's finally clears it.
        controllerManager.setRunning(clientId, true);
        return controller;
    }

    /** The client id of a request: its basic-auth user name, or the shared client's id. */
    static String clientId(XmlRpcRequest request) {
        String userName = userName(request);
        return userName == null ? SHARED_CLIENT_ID : userName;
    }

    /**
     * The basic-auth user name. Client ids hold ':', where the HTTP servers split the credentials into
     * user name and password, so both are joined back; an empty password is dropped.
     */
    private static String userName(XmlRpcRequest request) {
        // Only HTTP configs carry basic-auth. Any other transport counts as having no user name
        // and so maps to the shared client.
        if (!(request.getConfig() instanceof XmlRpcHttpRequestConfig)) {
            return null;
        }
        XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
        String password = config.getBasicPassword();
        // A missing user name is returned as is (null). A user name alone is returned when the
        // password is null or empty.
        if (config.getBasicUserName() == null || password == null || password.isEmpty()) {
            return config.getBasicUserName();
        }
        String credentials = config.getBasicUserName() + ":" + password;
        // Drops one trailing ':' left when the password itself ends in ':'. For example, user 'a'
        // with password 'b:' gives 'a:b', not 'a:b:'.
        return credentials.endsWith(":") ? credentials.substring(0, credentials.length() - 1) : credentials;
    }
}
