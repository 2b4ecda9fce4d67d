/*
 * Reports the agent's sim cards that no unavailable terminal is holding, and stores their names on
 * the context. With the cache flag it reads SimCache; otherwise it maps the device serial to an
 * agent id and calls getAvailableSims, which LoadSimCard also uses to check that a requested card
 * may be loaded.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.DeviceFilters;
import com.torlelin.image.agent.AgentContext;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.cache.SimCache;
import com.torlelin.image.agent.commands.XmlRpcAgent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

// Lists the agent's sim cards that are not held by an unavailable terminal
public class AvailableSimCards extends XmlRpcAgent {

    private boolean useCache;

    public AvailableSimCards(AgentContext context, int timeout) {
        this(context, timeout, false);
    }

    public AvailableSimCards(AgentContext context, int timeout, boolean useCache) {
        super(context, timeout);
        this.useCache = useCache;
    }

    @Override
    public void execute() {
        String message;
        boolean status;
        final String udid = getDeviceSerialNumber();
        List<CloudServerSim> simCards;
        if (useCache) {
            simCards = SimCache.CACHE.getDeviceSimCards(udid);
        } else {
            String agentId = DeviceFilters.findAgentId(udid);
            // A null agent id gives a null list, reported with status false.
            simCards = (agentId != null) ? getAvailableSims(agentId) : null;
        }
        if (simCards != null) {
            status = true;
            getContext().setSimCardsText(DeviceFilters.toSimCardNames(simCards));
            if (simCards.size() > 0) {
                message = "All ready to use sim cards for device: " + getDeviceName()
                        + " are: " + '{' + DeviceFilters.formatSimCards(simCards) + '}';
            } else {
                message = "There are no available sim cards for device " + getDeviceName();
            }
        } else {
            status = false;
            message = "Failed to retrieve available sim cards for device: " + getDeviceName();
        }
        context.print(message);
        context.setStatus(status);
    }

    /**
     * Builds an id-to-sim map of the agent's sims, collects the sim ids of terminals whose
     * isAvailable is false, and keeps each sim whose id is not in that set. For example, sims 1, 2
     * and 3 with the terminal on sim 2 unavailable yield sims 1 and 3; a sim held by an available
     * terminal, or by none, stays. Collectors.toMap throws IllegalStateException if two sims share
     * an id, and the map promises no order, so the result need not follow the server's order.
     */
    protected static List<CloudServerSim> getAvailableSims(String agentId) {
        final Map<Long, CloudServerSim> simMap = CloudServerController.CONTROLLER.getAllSimCardForAgent(agentId).stream().collect(Collectors.toMap(CloudServerSim::getId, sim -> sim));
        final Set<Long> unavailableSimIds = CloudServerController.CONTROLLER.getTerminals(agentId)
                .stream()
                .filter(terminal -> !terminal.isAvailable())
                .map(CloudServerMssbTerminal::getSimCardId)
                .collect(Collectors.toSet());
        return !simMap.isEmpty() ?
                simMap.entrySet()
                        .stream()
                        .filter(e -> !unavailableSimIds.contains(e.getKey()))
                        .map(Map.Entry::getValue)
                        .collect(Collectors.toList()) :
                Collections.emptyList();
    }
}
