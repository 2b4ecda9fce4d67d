/*
 * Drives the agent's SIM card commands (get, list available, assign, load, unload and the two
 * wrapper commands) against the cloud server and the agent's SIM cache, for one device on agent-1.
 * Before each test the server state is re-read and the cache refreshed, because load and unload
 * change which card each terminal holds and the tests assume the starting state. Most cases run
 * twice, reading the server directly and through the cache. Cache updates after load and unload
 * are checked by polling with awaitCachedSim rather than by reading once.
 */
package com.torlelin.image.agent.commands.simcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloudserver.api.CloudServer;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.image.agent.AgentContext;
import com.torlelin.image.agent.AgentMain;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.cache.SimCache;
import com.torlelin.image.agent.commands.XmlRpcAgent;
import com.torlelin.imagestudio.model.AppProperties;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Objects;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SimCardCommandsTest {
    private static final String DEVICE = "AND13-0001";
    private static final String AGENT = "agent-1.lab.local";

    @BeforeEach
    void freshServerAndCache() {
        CloudServer.reset();
        SimCache.CACHE.refreshCache();
    }

    /**
     * Every command reports through its context: getStatus for success, getText and
     * getSimCardsText for answers, getOutput for messages.
     */
    private static AgentContext run(XmlRpcAgent command, String udid) {
        command.setDeviceSerialNumber(udid);
        command.execute();
        return command.getContext();
    }

    private static long serverSimId(String udid) {
        // Asks the server rather than the cache which card the device's terminal holds; get()
        // throws if agent-1 has no terminal for the udid. A value of -1 means no card is loaded.
        return CloudServerController.CONTROLLER.getTerminals(AGENT).stream().filter(t -> t.getDeviceUdid().equals(udid)).findFirst().get().getSimCardId();
    }

    private static void awaitCachedSim(String name) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (about five seconds), then asserts once more so
        // that a timeout fails showing the expected and the actual name.
        for (int i = 0; i < 100 && !Objects.equals(name, nameOf(SimCache.CACHE.getCurrentSimCard(DEVICE))); i++) {
            Thread.sleep(50);
        }
        assertEquals(name, nameOf(SimCache.CACHE.getCurrentSimCard(DEVICE)));
    }

    private static String nameOf(CloudServerSim sim) {
        // A device with no current card yields null, which is what awaitCachedSim(null) waits for.
        return sim == null ? null : sim.getName();
    }

    private static String[] sorted(String[] names) {
        // Sorts in place and returns the same array, so the assertions do not depend on the order
        // the commands list cards in.
        Arrays.sort(names);
        return names;
    }

    @Test
    void getSimCardDirectAndCached() {
        // The direct and cached paths must give the same answer.
        for (boolean cached : new boolean[] {false, true}) {
            AgentContext context = run(new GetSimCard(new AgentContext(), 10, cached), DEVICE);
            assertTrue(context.getStatus());
            assertEquals("Carrier A", context.getText());
        }
        // IOS8-0003 holds no card: the command still succeeds, with empty text.
        AgentContext none = run(new GetSimCard(new AgentContext(), 10), "IOS8-0003");
        assertTrue(none.getStatus());
        assertEquals("", none.getText());
    }

    @Test
    void listsAvailableAndAssignedSimCardsDirectAndCached() {
        for (boolean cached : new boolean[] {false, true}) {
            AgentContext available = run(new AvailableSimCards(new AgentContext(), 10, cached), DEVICE);
            assertTrue(available.getStatus());
            // Available leaves out Carrier B, which assign lists; loadRefusals shows that Carrier
            // B is held by an unavailable terminal.
            assertArrayEquals(new String[] {"Carrier A", "Carrier C"}, sorted(available.getSimCardsText()));
            AgentContext assigned = run(new AssignSimCards(new AgentContext(), 10, cached), DEVICE);
            assertArrayEquals(new String[] {"Carrier A", "Carrier B", "Carrier C"}, sorted(assigned.getSimCardsText()));
            // An unknown udid fails both commands, in both modes.
            assertFalse(run(new AvailableSimCards(new AgentContext(), 10, cached), "UNKNOWN").getStatus());
            assertFalse(run(new AssignSimCards(new AgentContext(), 10, cached), "UNKNOWN").getStatus());
        }
    }

    @Test
    void loadUnloadsThePreviousCardFirstAndRefreshesTheCache() throws InterruptedException {
        // The device starts with Carrier A, so loading Carrier C must first unload A and then load
        // C, in that order in the output.
        AgentContext context = run(new LoadSimCard(new AgentContext(), "Carrier C", 10), DEVICE);
        assertTrue(context.getStatus(), context.getOutput());
        assertTrue(context.getOutput().startsWith("Unload sim card Carrier A from device "));
        assertTrue(context.getOutput().contains("\nLoad sim card 'Carrier C' to device: "));
        // The server's terminal now holds 3, the id this test expects for Carrier C.
        assertEquals(3, serverSimId(DEVICE));
        awaitCachedSim("Carrier C");
    }

    @Test
    void loadRefusals() {
        AgentContext unknown = run(new LoadSimCard(new AgentContext(), "Carrier X", 10), DEVICE);
        assertFalse(unknown.getStatus());
        assertTrue(unknown.getOutput().endsWith("sim card Carrier X not found."));
        // A command with no device serial is refused.
        assertFalse(run(new LoadSimCard(new AgentContext(), "Carrier A", 10), null).getStatus());
        // Carrier B is held by an unavailable terminal: refused before the device's card is unloaded.
        for (boolean cached : new boolean[] {false, true}) {
            // The server is reset in each round so that the first attempt cannot leave changed
            // state behind for the second.
            CloudServer.reset();
            AgentContext held = run(new LoadSimCard(new AgentContext(), "Carrier B", 10, cached), DEVICE);
            assertFalse(held.getStatus());
            assertTrue(held.getOutput().contains("'Carrier B' is not accessible"), held.getOutput());
            // The terminal still holds 1, the card it started with, which shows the refusal came
            // before any unload.
            assertEquals(1, serverSimId(DEVICE));
        }
    }

    @Test
    void theAgentRefreshesTheCacheWhenItStarts() throws Exception {
        // Unloads on the server directly, bypassing the cache, so only a cache refresh at agent
        // start can teach the cache that the device has no card.
        assertTrue(CloudServerController.CONTROLLER.unloadSimCard(DEVICE));
        for (String port : new String[] {"http.port", "xmlrpc.port"}) {
            // Binding port 0 takes a free port from the OS; the socket is closed right away so the
            // agent can bind that port itself.
            try (ServerSocket socket = new ServerSocket(0)) {
                AppProperties.getInstance().setProperty(port, String.valueOf(socket.getLocalPort()));
            }
        }
        // The agent runs on its own daemon thread so the test can poll meanwhile, and the thread
        // does not keep the JVM alive afterwards.
        Thread agent = new Thread(() -> {
            try {
                AgentMain.main(new String[0]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the thread ends.
                Thread.currentThread().interrupt();
            }
        });
        agent.setDaemon(true);
        agent.start();
        awaitCachedSim(null);
    }

    @Test
    void unloadDirectThenNothingToUnload() throws InterruptedException {
        assertTrue(run(new UnloadSimCard(new AgentContext(), 10), DEVICE).getStatus());
        // -1 is what a terminal holds when no card is loaded.
        assertEquals(-1, serverSimId(DEVICE));
        awaitCachedSim(null);
        // A second unload still reports success, with a message that there was nothing to unload.
        AgentContext again = run(new UnloadSimCard(new AgentContext(), 10), DEVICE);
        assertTrue(again.getStatus());
        assertTrue(again.getOutput().startsWith("There is no sim card to unload"));
    }

    @Test
    void cachedLoadAndUnloadRefreshTheCache() throws InterruptedException {
        // The cached load and unload variants must also update the cache, which the polls observe.
        assertTrue(run(new LoadSimCard(new AgentContext(), "Carrier C", 10, true), DEVICE).getStatus());
        awaitCachedSim("Carrier C");
        assertTrue(run(new UnloadSimCard(new AgentContext(), 10, true), DEVICE).getStatus());
        awaitCachedSim(null);
    }

    @Test
    void wrappersChooseTheirDelegate() throws InterruptedException {
        // true selects the available-cards listing and false the assign listing, told apart by
        // their output prefixes.
        assertTrue(run(new SimCardListCommand(new AgentContext(), true, 10), DEVICE).getOutput().startsWith("All ready to use"));
        assertTrue(run(new SimCardListCommand(new AgentContext(), false, 10), DEVICE).getOutput().startsWith("Assign sim cards"));
        // An empty card name makes the load wrapper unload instead of load.
        assertTrue(run(new SimCardLoadCommand(new AgentContext(), "", 10), DEVICE).getOutput().startsWith("Succeed to unload"));
        awaitCachedSim(null);
        assertTrue(run(new SimCardLoadCommand(new AgentContext(), "Carrier C", 10), DEVICE).getOutput().startsWith("Load sim card 'Carrier C'"));
        awaitCachedSim("Carrier C");
    }
}
