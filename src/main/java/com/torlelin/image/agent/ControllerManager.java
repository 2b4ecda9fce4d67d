/*
 * Tracks one controller per client id in a concurrent map, along with the client's idle timeout,
 * last activity time, running and lock flags, and the thread of its current command. Request
 * processing creates or looks up a controller. logCall and setRunning(true) mark a command as
 * started; the worker's setRunning(false) and setTime mark it finished. A daemon thread started by
 * the private constructor checks every second and drops each client whose timeout passed while it
 * was neither running nor locking, releasing its controller and its license session. All of this
 * state lives in the single instance.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ControllerInterface;
import com.torlelin.licenseutil.LicenseSessionRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcRequest;

/**
 * Keeps one Controller per client id, with what the client is doing, and releases a controller
 * that stays idle longer than its new-command timeout.
 */
public class ControllerManager {
    private static Logger _log = Logger.getLogger(ControllerManager.class);
    /**
     * Created eagerly when the class loads, so the reaper thread starts then. Being a daemon, it
     * does not keep the JVM alive.
     */
    private static final ControllerManager INSTANCE = new ControllerManager();

    /**
     * ConcurrentHashMap lets the reaper iterate while request threads add and remove entries,
     * without a ConcurrentModificationException.
     */
    private final Map<String, Client> clients = new ConcurrentHashMap<>();

    /**
     * The volatile fields are written by request threads and read by the reaper thread, so each
     * write is seen there without locking.
     */
    private static class Client {
        final ControllerInterface controller;
        /**
         * In milliseconds. Null or non-positive means the reaper never releases this client.
         */
        final Integer timeoutMillis;
        /**
         * Starts at creation, so a client that never calls is released one timeout after its
         * controller was made.
         */
        volatile long lastActivity = System.currentTimeMillis();
        volatile boolean running;
        volatile boolean lockInProgress;
        /**
         * The thread last seen working for this client, which interruptClient targets. It is set
         * by logCall and setRunning(true) and cleared by setRunning(false).
         */
        volatile Thread thread;

        Client(ControllerInterface controller, Integer timeoutMillis) {
            this.controller = controller;
            this.timeoutMillis = timeoutMillis;
        }
    }

    private ControllerManager() {
        // With a fixed delay, each check starts one second after the previous one ends, so a slow
        // release never overlaps another check. The first check comes one second after
        // construction.
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "controller-reaper");
            thread.setDaemon(true);
            return thread;
        }).scheduleWithFixedDelay(this::releaseIdleControllers, 1, 1, TimeUnit.SECONDS);
    }

    public static ControllerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the controller of a client. request is the XML-RPC call that needs it (null for
     * JSONWP sessions). A null or non-positive timeout keeps the controller until it is removed.
     */
    public synchronized ControllerInterface createController(XmlRpcRequest request, String clientId, Integer newCommandTimeoutMillis) {
        // The license registration here is paired with the release that releaseIdleControllers
        // does when it drops the client.
        Controller controller = new Controller(clientId);
        LicenseSessionRegistry.getInstance().register(clientId);
        // put replaces any earlier entry for the same id without releasing that controller.
        // ControllerProcessorFactory calls this only after getController found none, under the
        // same lock.
        clients.put(clientId, new Client(controller, newCommandTimeoutMillis));
        _log.info("Created controller for " + clientId + (request == null ? "" : " on " + request.getMethodName())
                + ", idle timeout " + newCommandTimeoutMillis + " ms");
        return controller;
    }

    /**
     * Null for an unknown or null client id.
     */
    public ControllerInterface getController(String clientId) {
        Client client = client(clientId);
        return client == null ? null : client.controller;
    }

    /** Releases the controller (and its devices) and forgets its client. */
    public void removeController(ControllerInterface controller) {
        // Matches by identity, not equals. Releasing only when removeIf took an entry out means a
        // controller that is not, or no longer, in the map is not released again here.
        if (clients.values().removeIf(client -> client.controller == controller)) {
            controller.releaseController();
        }
    }

    /**
     * A new list filled at call time: later map changes do not show in it, and the caller may
     * change it freely.
     */
    public Collection<ControllerInterface> getControllers() {
        List<ControllerInterface> controllers = new ArrayList<>();
        clients.values().forEach(client -> controllers.add(client.controller));
        return controllers;
    }

    /**
     * While true, the reaper skips this client however long it has been idle. An unknown id is
     * ignored.
     */
    public void setLockInProgress(String clientId, boolean lockInProgress) {
        Client client = client(clientId);
        if (client != null) {
            client.lockInProgress = lockInProgress;
        }
    }

    /** Marks the client's command as running on the current thread, or as finished. */
    public void setRunning(String clientId, boolean running) {
        Client client = client(clientId);
        if (client != null) {
            // Clearing the thread when the command finishes keeps interruptClient from
            // interrupting a worker thread that has moved on to other work.
            client.thread = running ? Thread.currentThread() : null;
            client.running = running;
        }
    }

    /** Interrupts the thread that runs the client's current command. */
    public void interruptClient(String clientId) {
        Client client = client(clientId);
        // Read once into a local, because a request thread may clear the field between the null
        // check and the interrupt.
        Thread thread = client == null ? null : client.thread;
        if (thread != null) {
            _log.info("Interrupting " + thread.getName() + " of " + clientId);
            thread.interrupt();
        }
    }

    /**
     * Restarts the idle clock. ThreadWorkerFactory calls this when a call ends, so idle time
     * counts from the end of a long call, not its start.
     */
    public void setTime(String clientId) {
        Client client = client(clientId);
        if (client != null) {
            client.lastActivity = System.currentTimeMillis();
        }
    }

    /** Logs a controller call, which counts as activity; interruptClient interrupts its thread. */
    public void logCall(ControllerInterface controller, String clientId, String methodName, List<String> args) {
        _log.debug(clientId + " calls " + methodName + args);
        Client client = client(clientId);
        if (client != null) {
            // Records the calling thread as the client's thread and restarts the idle clock; an
            // unknown id only gets the log line.
            client.thread = Thread.currentThread();
            client.lastActivity = System.currentTimeMillis();
        }
    }

    private Client client(String clientId) {
        // A null id gives null instead of reaching ConcurrentHashMap.get, which throws on a null
        // key.
        return clientId == null ? null : clients.get(clientId);
    }

    private void releaseIdleControllers() {
        // Taken once for the whole pass, so every client is measured against the same instant.
        long now = System.currentTimeMillis();
        clients.forEach((clientId, client) -> {
            Integer timeout = client.timeoutMillis;
            // Example: timeout 60000, last activity at 10000, now 70000. The difference of 60000
            // is not above 60000, so the client stays; at now 70001 it is released. A running
            // command or a lock keeps the client whatever its idle time.
            if (timeout == null || timeout <= 0 || client.running || client.lockInProgress
                    || now - client.lastActivity <= timeout) {
                return;
            }
            _log.info("Releasing the controller of " + clientId + ", idle for " + (now - client.lastActivity) + " ms");
            // removeController takes the entry out of the map during forEach, which
            // ConcurrentHashMap permits. Failures are logged, not thrown, so one failing client
            // does not end the pass; an exception escaping this task would also stop the
            // fixed-delay schedule. The finally releases the license session even when releasing
            // the controller fails.
            try {
                removeController(client.controller);
            } catch (RuntimeException e) {
                _log.error("Failed to release the controller of " + clientId, e);
            } finally {
                LicenseSessionRegistry.getInstance().release(clientId);
            }
        });
    }
}
