/*
 * One shared AgentSimCardManager, created when the class loads; the private constructor keeps
 * SimCache itself from being instantiated.
 */
package com.torlelin.image.agent.cloudserver.cache;

import com.torlelin.image.agent.cloudserver.sim.AgentSimCardManager;

/**
 * The SIM cards of the cloud server's agents and devices as last polled.
 */
public final class SimCache {
    public static final AgentSimCardManager CACHE = new AgentSimCardManager();

    private SimCache() {
    }
}
