/*
 * One shared cache of the agent list, refreshed on every read while the shared controller is
 * connected.
 */
package com.torlelin.image.agent.cloudserver.sim;

import com.torlelin.image.agent.cloudserver.CloudServerController;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud server's agents as "ip:port", as last listed by the server.
 */
public final class CloudAgentCache {
    public static final CloudAgentCache CACHE = new CloudAgentCache();

    /**
     * Starts empty and is always replaced as a whole, never changed in place; it is volatile so
     * readers on other threads see the latest list.
     */
    private volatile List<String> agentAddresses = new ArrayList<>();

    private CloudAgentCache() {
    }

    /**
     * Lists the agents again while the server can be reached; otherwise the last list.
     */
    public List<String> getAgentAddresses() {
        // isConnected may itself connect and sign in before the list is fetched.
        if (CloudServerController.CONTROLLER.isConnected()) {
            agentAddresses = CloudServerController.CONTROLLER.getAgents();
        }
        return agentAddresses;
    }
}
