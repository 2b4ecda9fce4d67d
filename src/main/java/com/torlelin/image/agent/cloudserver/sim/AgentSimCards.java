/*
 * Indexes one agent's SIM list by id and answers lookups by id or by SCID.
 */
package com.torlelin.image.agent.cloudserver.sim;

import com.torlelin.cloudserver.api.CloudServerSim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SIM cards of one agent, by id in the server's order.
 */
public class AgentSimCards {
    private final String agentIp;
    private final Map<Long, CloudServerSim> simCardMap = new LinkedHashMap<>();

    public AgentSimCards(String agentIp, List<CloudServerSim> simCards) {
        this.agentIp = agentIp;
        // A later card with an id already seen replaces the earlier one but keeps the earlier
        // card's position in the order.
        simCards.forEach(sim -> simCardMap.put(sim.getId(), sim));
    }

    public String getAgentIp() {
        return agentIp;
    }

    public Map<Long, CloudServerSim> getSimCardMap() {
        // Returns the live map, so changes made through it change this object; getAllSimCards
        // returns a copy instead.
        return simCardMap;
    }

    public CloudServerSim getSimCard(Long id) {
        return simCardMap.get(id);
    }

    public CloudServerSim getSimCardByScid(String scid) {
        // Returns the first card in order with that SCID, or null when none matches.
        return simCardMap.values().stream().filter(sim -> sim.getScid().equals(scid)).findFirst().orElse(null);
    }

    public List<CloudServerSim> getAllSimCards() {
        return new ArrayList<>(simCardMap.values());
    }
}
