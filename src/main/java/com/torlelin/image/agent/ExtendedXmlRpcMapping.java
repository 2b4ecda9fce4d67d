/*
 * Adjusts the handler mapping in three ways. It leaves out methods whose parameter types have no
 * XML-RPC type converter. It answers ping calls without a handler lookup. It wraps every other
 * handler so that a failure becomes an error response map. The wrapper unwraps reflection and
 * invocation wrappers so it can log and report the underlying cause together with the request's
 * client id.
 */
package com.torlelin.image.agent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.common.XmlRpcInvocationException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;

/**
 * The handler mapping of the agent: "&lt;handler&gt;.ping" answers the ping response, and a call that
 * fails answers the error response map with the failure's message instead of a fault. Methods taking
 * a parameter that cannot travel over XML-RPC (e.g. a DeviceModel) are left out.
 */
public class ExtendedXmlRpcMapping extends PropertyHandlerMapping {
    private static Logger _log = Logger.getLogger(ExtendedXmlRpcMapping.class);

    @Override
    protected boolean isHandlerMethod(Method method) {
        if (!super.isHandlerMethod(method)) {
            return false;
        }
        for (Class<?> type : method.getParameterTypes()) {
            try {
                // getTypeConverter throws IllegalStateException for a type it cannot convert. One
                // such parameter drops the whole method.
                getTypeConverterFactory().getTypeConverter(type);
            } catch (IllegalStateException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public XmlRpcHandler getHandler(String handlerName) throws XmlRpcException {
        if (handlerName.endsWith(".ping")) {
            // Any name ending in .ping matches, whether or not such a handler exists. No
            // controller is looked up for it.
            return request -> XmlRpcAgent.pingResponse();
        }
        // Looked up once per getHandler call. An unknown name throws XmlRpcException from here,
        // outside the wrapper.
        XmlRpcHandler handler = super.getHandler(handlerName);
        return request -> {
            try {
                return handler.execute(request);
            } catch (XmlRpcException | RuntimeException e) {
                Throwable cause = e;
                // Unwraps nested wrappers until it reaches a cause that is neither kind, or one
                // without a cause. So an InvocationTargetException around an InternalException
                // reports the InternalException's own message.
                while ((cause instanceof InvocationTargetException || cause instanceof XmlRpcInvocationException)
                        && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                String clientId = ControllerProcessorFactory.clientId(request);
                String logLine = handlerName + " failed: " + cause.getMessage();
                _log.error(clientId + ": " + logLine, cause);
                return XmlRpcAgent.errorResponse(clientId, cause.getMessage(), logLine);
            }
        };
    }
}
