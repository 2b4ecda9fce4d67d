/*
 * Entry point: asks the device manager for its devices so the first bridge scan happens and logs
 * the count, gets the controller manager, queues the SIM cache refresh on the shared pool, then
 * starts both servers and blocks the main thread for good.
 */
package com.torlelin.image.agent;

import com.torlelin.device.DeviceManager;
import com.torlelin.image.agent.cloudserver.cache.SimCache;
import com.torlelin.imagestudio.model.AppProperties;
import com.torlelin.utils.concurrent.ThreadPool;

import org.apache.log4j.Logger;

/**
 * Starts the agent: the XML-RPC agent and the JSON Wire Protocol server on the ports the settings
 * name, serving the attached devices, and queues the first fill of the SIM card cache. Both stop
 * when the process stops.
 */
public final class AgentMain {
    private static Logger _log = Logger.getLogger(AgentMain.class);

    public static void main(String[] args) throws InterruptedException {
        AppProperties settings = AppProperties.getInstance();
        _log.info("Devices attached: " + DeviceManager.getInstance().getDevices().size());
        ControllerManager.getInstance();
        ThreadPool.getInstance().submit("poll and update cloud server devices mssb thread", () -> SimCache.CACHE.refreshCache());

        XmlRpcAgent xmlRpcAgent = new XmlRpcAgent();
        // A missing or non-numeric port setting throws NumberFormatException before any server
        // runs.
        xmlRpcAgent.prepareServer(Integer.parseInt(settings.getProperty("xmlrpc.port")));
        AppiumServer appiumServer = new AppiumServer();
        appiumServer.prepareServer(Integer.parseInt(settings.getProperty("http.port")));
        // The check short-circuits: if the XML-RPC server fails, the JSON Wire Protocol server is
        // never run.
        if (!xmlRpcAgent.runServer() || !appiumServer.runServer()) {
            _log.error("The agent could not start its servers");
            System.exit(1);
        }
        // The hook stops the JSON Wire Protocol server first, then the XML-RPC one.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            appiumServer.shutDownWebServer();
            xmlRpcAgent.shutDownWebServer();
        }));
        // A thread joining itself never returns, keeping main alive while the servers work.
        Thread.currentThread().join();
    }
}
