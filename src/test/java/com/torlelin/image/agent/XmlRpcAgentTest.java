/*
 * Runs the XML-RPC agent on one port and the HTTP server's "/xmlrpc" endpoint on another, then
 * calls both with Apache XML-RPC clients. The client id travels as the basic-auth user name and
 * selects a controller: the same id on either port reaches the same controller, and another id
 * cannot lock a device that controller holds. The servers and static flags are shared by every
 * test, so each test releases the clients it locked with and restores the edition flag and command
 * timeout it changes, in finally.
 */
package com.torlelin.image.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.edition.Edition;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XmlRpcAgentTest {
    /**
     * Device query matching the Android phone by OS and serial, passed as the argument of
     * lockDevice.
     */
    static final String ANDROID = "@os='android' and @serialnumber='AND13-0001'";
    static XmlRpcAgent agent = new XmlRpcAgent();
    static AppiumServer server = new AppiumServer();
    static String agentUrl;
    static String restletUrl;

    @BeforeAll
    static void start() throws Exception {
        // Both ports are taken before either server starts; freePort closes its socket first, so a
        // port is free at that moment but not reserved.
        int agentPort = freePort();
        int httpPort = freePort();
        agent.prepareServer(agentPort);
        assertTrue(agent.runServer());
        server.prepareServer(httpPort);
        assertTrue(server.runServer());
        agentUrl = "http://localhost:" + agentPort + "/";
        restletUrl = "http://localhost:" + httpPort + "/xmlrpc";
    }

    @AfterAll
    static void stop() {
        agent.shutDownWebServer();
        server.shutDownWebServer();
    }

    @Test
    void eachClientGetsItsOwnControllerAndCannotTakeAnothersDevice() throws Exception {
        XmlRpcClient a = client(agentUrl, "clientID:Java:version=1.00:a");
        XmlRpcClient b = client(restletUrl, "clientID:Python:version=1.00:b");
        assertEquals("clientID:Java:version=1.00:a", a.execute("agent.getClientID", new Object[0]));
        assertEquals("clientID:Python:version=1.00:b", b.execute("agent.getClientID", new Object[0]));
        try {
            // The first lock succeeds; the second client asking for the same device gets status
            // false instead of a fault.
            assertEquals(true, call(a, "agent.lockDevice", ANDROID).get("status"));
            Map<?, ?> refused = call(b, "agent.lockDevice", ANDROID);
            assertEquals(false, refused.get("status"));
            assertTrue(ControllerManager.getInstance().getController("clientID:Java:version=1.00:a")
                    .getActiveDevicesSerialNumbers().contains("AND13-0001"));
            // the same id on the other port reaches the same controller, which holds the device
            XmlRpcClient aOverHttp = client(restletUrl, "clientID:Java:version=1.00:a");
            // Locking again with the holder's id through the other endpoint is accepted, since it
            // is the same controller.
            assertEquals(true, call(aOverHttp, "agent.lockDevice", ANDROID).get("status"));
        } finally {
            // Releasing the client frees the device, which the later tests lock again.
            a.execute("agent.releaseClient", new Object[0]);
        }
    }

    @Test
    void pingAnswersPongAndAFailingCallAnswersTheErrorMap() throws Exception {
        for (String url : new String[] {agentUrl, restletUrl}) {
            XmlRpcClient client = client(url, "clientID:Java:version=1.00:p");
            // Both endpoints answer ping with the same value from pingResponse.
            assertEquals(XmlRpcAgent.pingResponse(), call(client, "agent.ping"));
            // run before any lockDevice comes back as a map with status false, the error text and
            // the caller's id, not as an XML-RPC fault.
            Map<?, ?> error = call(client, "agent.run", "ls");
            assertEquals(false, error.get("status"));
            assertTrue(error.get("errorMessage").toString().contains("lockDevice first"), error.toString());
            assertEquals("clientID:Java:version=1.00:p", error.get("clientID"));
        }
        // a call without a client id goes to the one shared controller; a void call answers nil
        XmlRpcClient anonymous = client(restletUrl, null);
        assertEquals(ControllerProcessorFactory.SHARED_CLIENT_ID, anonymous.execute("agent.getClientID", new Object[0]));
        // A void method answers nil, which the client can read only because extensions are enabled
        // in client.
        assertNull(anonymous.execute("agent.setInRun", new Object[] {false}));
        // the restricted edition refuses the clients that are not of its kinds
        Edition.appiumStudio = true;
        try {
            Map<?, ?> refused = call(client(agentUrl, "clientID:Java:version=1.00:r"), "agent.getConnectedDevices");
            assertTrue(refused.get("errorMessage").toString().startsWith("Only Appium client"), refused.toString());
            assertEquals(true, call(client(agentUrl, "clientID:JavaUI:version=1.00:r"), "agent.getConnectedDevices").get("status"));
        } finally {
            Edition.appiumStudio = false;
        }
    }

    @Test
    void idleControllerIsReleasedWithItsDevice() throws Exception {
        // With timeout 1, the ten rounds of about 300 ms below give the idle client about three
        // seconds to be dropped; the timeout is put back to 300 in finally.
        XmlRpcAgent.commandTimeout = 1;
        XmlRpcClient idle = client(restletUrl, "clientID:Java:version=1.00:idle");
        XmlRpcClient other = client(agentUrl, "clientID:Java:version=1.00:other");
        try {
            assertEquals(true, call(idle, "agent.lockDevice", ANDROID).get("status"));
            assertEquals(false, call(other, "agent.lockDevice", ANDROID).get("status"));
            for (int i = 0; i < 10; i++) {
                call(other, "agent.ping");  // keeps the other client busy while the first idles
                Thread.sleep(300);
            }
            // Dropping the idle controller also freed its device, so the other client can now lock
            // it.
            assertNull(ControllerManager.getInstance().getController("clientID:Java:version=1.00:idle"));
            assertEquals(true, call(other, "agent.lockDevice", ANDROID).get("status"));
        } finally {
            XmlRpcAgent.commandTimeout = 300;
            other.execute("agent.releaseClient", new Object[0]);
        }
    }

    static Map<?, ?> call(XmlRpcClient client, String method, Object... args) throws Exception {
        // Only for methods that answer a map; the cast fails on other results.
        return (Map<?, ?>) client.execute(method, args);
    }

    static XmlRpcClient client(String url, String clientId) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        // The id goes in as the basic-auth user name, which is how both servers tell clients
        // apart; the password stays empty.
        config.setBasicUserName(clientId);
        config.setBasicPassword("");
        config.setEnabledForExtensions(true);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client;
    }

    static int freePort() throws Exception {
        // The socket is closed on return, so the number is free to bind but not held.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
