/*
 * Serves XML-RPC over a Restlet route. Each request's basic-auth credentials go into an XML-RPC
 * HTTP config, and the body runs through an in-memory stream server that has the same handlers and
 * controller factory as the agent's own port. The buffered reply becomes a UTF-8 text/xml
 * response. Because the credentials land in the same config fields, ControllerProcessorFactory
 * derives the client id just as it does there.
 */
package com.torlelin.image.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfig;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.ByteArrayRepresentation;

/**
 * XML-RPC over the JSONWP HTTP server: the same handlers as the agent's own port, the client id
 * coming as the basic-auth user name of the request.
 */
class XmlRpcRestlet extends Restlet {
    private static Logger _log = Logger.getLogger(XmlRpcRestlet.class);

    /**
     * An anonymous subclass because XmlRpcStreamServer is abstract. The connection that supplies
     * the streams is passed to execute on each call.
     */
    private final XmlRpcStreamServer xmlRpcServer = new XmlRpcStreamServer() {
    };

    XmlRpcRestlet() {
        XmlRpcAgent.registerHandlers(xmlRpcServer, new ControllerProcessorFactory(ControllerManager.getInstance()));
    }

    @Override
    public void handle(Request request, Response response) {
        super.handle(request, response);
        // A new config per request, so one client's credentials never carry over to the next
        // request.
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEncoding("UTF-8");
        // Follows the server's own extension setting, so parsing and replying agree on whether
        // extension types are allowed.
        config.setEnabledForExtensions(((XmlRpcServerConfig) xmlRpcServer.getConfig()).isEnabledForExtensions());
        ChallengeResponse challenge = request.getChallengeResponse();
        if (challenge != null) {
            config.setBasicUserName(challenge.getIdentifier());
            // Restlet holds the secret as a char array. It becomes the password from which
            // ControllerProcessorFactory rejoins the client id.
            config.setBasicPassword(challenge.getSecret() == null ? null : new String(challenge.getSecret()));
        }
        // The reply is buffered in memory, so a failure can still set an error status before any
        // body is sent.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            InputStream in = request.getEntity().getStream();
            xmlRpcServer.execute(config, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return in;
                }

                public OutputStream newOutputStream() {
                    return body;
                }

                // Nothing to close here: the request stream belongs to Restlet, and the output is
                // an in-memory buffer.
                public void close() {
                }
            });
        } catch (IOException | XmlRpcException e) {
            // Only stream or protocol failures reach here. A failing handler method has already
            // become an error response map in ExtendedXmlRpcMapping, which goes back with status
            // 200.
            _log.error("XML-RPC request failed", e);
            response.setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            return;
        }
        ByteArrayRepresentation entity = new ByteArrayRepresentation(body.toByteArray(), MediaType.TEXT_XML);
        entity.setCharacterSet(CharacterSet.UTF_8);
        response.setEntity(entity);
        response.setStatus(Status.SUCCESS_OK);
    }
}
