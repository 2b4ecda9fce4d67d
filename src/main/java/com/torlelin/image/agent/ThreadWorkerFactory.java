/*
 * Replaces the XML-RPC server's worker pooling with a fresh worker per request, so no pool size
 * limits concurrent calls. Each worker renames its thread for the length of the call. In a finally
 * block, it tells ControllerManager that the client is no longer running and was active just now,
 * which starts the idle timeout from the end of the call.
 */
package com.torlelin.image.agent;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcWorker;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerWorker;
import org.apache.xmlrpc.server.XmlRpcServerWorkerFactory;

/**
 * Gives every request its own worker, however many run at once (a client's call may wait long on
 * its device). The worker names its thread after the client while the call runs and, when it ends,
 * marks the client idle from now on.
 */
public class ThreadWorkerFactory extends XmlRpcServerWorkerFactory {

    public ThreadWorkerFactory(XmlRpcServer server) {
        super(server);
    }

    @Override
    public XmlRpcWorker getWorker() {
        // No pool and no limit: every request gets a new worker, even while earlier ones are still
        // running.
        return newWorker();
    }

    @Override
    public void releaseWorker(XmlRpcWorker worker) {
        // workers are not pooled
    }

    @Override
    protected XmlRpcWorker newWorker() {
        return new XmlRpcServerWorker(this) {
            @Override
            public Object execute(XmlRpcRequest request) throws XmlRpcException {
                String clientId = ControllerProcessorFactory.clientId(request);
                Thread thread = Thread.currentThread();
                String threadName = thread.getName();
                // For example, client 'clientID:shared' calling method m runs on a thread named
                // 'xmlrpc-clientID:shared-m', which shows in log lines and thread dumps.
                thread.setName("xmlrpc-" + clientId + "-" + request.getMethodName());
                try {
                    return super.execute(request);
                } finally {
                    // Inside finally so that a failing call still clears running; otherwise the
                    // reaper would never release this client. Clearing running also clears the
                    // client's thread, so interruptClient cannot reach this thread in later work.
                    ControllerManager.getInstance().setRunning(clientId, false);
                    ControllerManager.getInstance().setTime(clientId);
                    // Restoring the former name limits the rename to this call.
                    thread.setName(threadName);
                }
            }
        };
    }
}
