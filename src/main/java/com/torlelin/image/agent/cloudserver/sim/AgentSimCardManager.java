/*
 * Caches SIM cards per cloud agent and per device, rebuilt from the cloud server controller.
 * refreshCache first replaces the agent map, keyed by IP, with fresh SIM lists for every IP in
 * CloudAgentCache. It then fetches each agent's terminals and stores one SimCardDevice per
 * terminal, holding the agent's cards not held by unavailable terminals. Lookups go from a device
 * ID to its agent, then to that agent's cards, returning null on any miss.
 */
package com.torlelin.image.agent.cloudserver.sim;

import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.image.agent.cloudserver.CloudServerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class AgentSimCardManager {
    private static final Logger _log = Logger.getLogger(AgentSimCardManager.class);
    /**
     * Marks terminals whose isAvailable is false; their SIM ids are removed from the available
     * list of every device on that agent.
     */
    private static final Predicate<CloudServerMssbTerminal> unavailableFilter = terminal -> !terminal.isAvailable();

    private ReadWriteLock lock;
    private Map<String, AgentSimCards> agentSimCards = new HashMap<>();
    /**
     * Entries are only ever put, never removed, so a device missing from later refreshes keeps its
     * last entry.
     */
    private Map<String, SimCardDevice> simCardDevices = new ConcurrentHashMap<>();

    public AgentSimCardManager() {
        this.lock = new ReentrantReadWriteLock();
    }

    public void updateAllAgents() {
        Stream<AgentSimCards> stream = agentSimCards.values().stream();
        // With more than two agents, the stream is asked to run in parallel, so updateAgent may
        // run on several threads. addDevice's puts go to a ConcurrentHashMap under the write lock.
        if (agentSimCards.size() > 2) {
            stream.parallel();
        }
        stream.forEach(this::updateAgent);
    }

    private void updateAgent(final AgentSimCards agentSimCards) {
        List<CloudServerMssbTerminal> terminals = getAgentTerminals(agentSimCards.getAgentIp());
        // Every terminal of the agent gets the same available list. Example: agent cards 1, 2, 3;
        // terminal A unavailable holding 2; terminal B available holding 3; both devices get [1,
        // 3].
        List<CloudServerSim> sims = getAvailableSims(agentSimCards, terminals);
        terminals.forEach(terminal -> addDevice(terminal, sims, agentSimCards.getAgentIp()));
    }

    private List<CloudServerMssbTerminal> getAgentTerminals(final String agentIp) {
        // When disconnected, the agent has no terminals, so no device entries are added or
        // refreshed for it.
        return CloudServerController.CONTROLLER.isConnected() ? CloudServerController.CONTROLLER.getTerminals(agentIp) : new ArrayList<>();
    }

    private List<CloudServerSim> getAvailableSims(final AgentSimCards agentSimCards, final List<CloudServerMssbTerminal> terminals) {
        Set<Long> simIds = terminals.stream().filter(unavailableFilter).map(CloudServerMssbTerminal::getSimCardId).collect(Collectors.toSet());
        return agentSimCards.getSimCardMap().values().stream().filter(simNotIn(simIds)).collect(Collectors.toList());
    }

    private void addDevice(final CloudServerMssbTerminal terminal, final List<CloudServerSim> simCards, final String agentIp) {
        SimCardDevice simCardDevice = new SimCardDevice(terminal.getDeviceUdid(), agentIp, simCards);
        // A SIM id of -1 leaves the current card unset. Any other id goes through getSimCard,
        // which returns null when the agent is missing.
        if (terminal.getSimCardId() != -1) {
            simCardDevice.setCurrentSimCard(getSimCard(agentIp, terminal.getSimCardId()));
        }
        try {
            lock.writeLock().lock();
            simCardDevices.put(simCardDevice.getDeviceID(), simCardDevice);
        } catch (Exception e) {
            _log.error("Failed to add cloud server SimCard device");
        } finally {
            lock.writeLock().unlock();
        }
    }

    private Predicate<CloudServerSim> simNotIn(final Set<Long> simIds) {
        return sim -> !simIds.contains(sim.getId());
    }

    private CloudServerSim getSimCard(final String agentIp, final Long simCardId) {
        // A missing agent makes get return null and the call throw; the catch logs this and
        // returns null.
        try {
            lock.readLock().lock();
            return agentSimCards.get(agentIp).getSimCard(simCardId);
        } catch (Exception e) {
            _log.error("Failed to retrieve SimCard card");
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public CloudServerSim getCurrentSimCard(final String deviceId) {
        try {
            return this.getDevice(deviceId).getCurrentSimCard();
        } catch (Exception e) {
            return null;
        }
    }

    public SimCardDevice getDevice(final String deviceId) {
        try {
            lock.readLock().lock();
            return simCardDevices.get(deviceId);
        } catch (Exception e) {
            _log.error("Failed to get cloudServerSimCardDevice");
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    // cached agent entries have the form "ip:port"; only the ip part is kept
    private Set<String> getAgentIps() {
        try {
            lock.readLock().lock();
            return CloudAgentCache.CACHE.getAgentAddresses().stream().filter(value -> value.contains(":")).map(ip -> ip.split(":")[0]).collect(Collectors.toSet());
        } catch (Exception e) {
            _log.error("failed to retrieve cloud agents ip");
            return new HashSet<>();
        } finally {
            lock.readLock().unlock();
        }
    }

    public void refreshAgentSimCards() {
        Set<String> agents = getAgentIps();
        try {
            // The controller is queried for every agent while the write lock is held, so lookups
            // wait until all agents have answered.
            lock.writeLock().lock();
            Stream<String> stream = agents.stream();
            if (agents.size() > 2) {
                stream.parallel();
            }
            // Agents no longer in the cache drop out here. If anything throws, the previous map
            // stays in place.
            agentSimCards = stream
                    .map(this::createAgentSimCards)
                    .collect(toAgentMap());
        } catch (Exception e) {
            _log.error("failed to poll cloud server agents SimCard");
        } finally {
            lock.writeLock().unlock();
        }
    }

    public List<CloudServerSim> getAgentSimCards(String deviceId) {
        try {
            lock.readLock().lock();
            String agent = simCardDevices.get(deviceId).getAgent();
            return agentSimCards.get(agent).getAllSimCards();
        } catch (Exception e) {
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<CloudServerSim> getDeviceSimCards(String deviceId) {
        try {
            lock.readLock().lock();
            return simCardDevices.get(deviceId).getAvailableSimCards();
        } catch (Exception e) {
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public CloudServerSim getSimCardById(String deviceId, String scid) {
        try {
            lock.readLock().lock();
            String agent = simCardDevices.get(deviceId).getAgent();
            return agentSimCards.get(agent).getSimCardByScid(scid);
        } catch (Exception e) {
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null when the device is unknown, its agent has no entry in the map or no card of that
     * name.
     */
    public CloudServerSim getSimCardByName(String deviceId, String name) {
        try {
            lock.readLock().lock();
            String agent = simCardDevices.get(deviceId).getAgent();
            // The first card, in getAllSimCards order, whose name is exactly equal wins.
            return agentSimCards.get(agent).getAllSimCards().stream().filter(sim -> sim.getName().equals(name)).findFirst().orElse(null);
        } catch (Exception e) {
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Polls the agents' SIM cards, then rebuilds the device entries from them.
     */
    public void refreshCache() {
        // Order matters: updateAllAgents walks the agent map, so that map must be rebuilt first
        // for devices to reflect the current agents.
        refreshAgentSimCards();
        updateAllAgents();
    }

    private Collector<AgentSimCards, ?, Map<String, AgentSimCards>> toAgentMap() {
        // toMap rejects duplicate keys, but the IPs come from a set, so each key is unique.
        return Collectors.toMap(AgentSimCards::getAgentIp, agentSimCards -> agentSimCards);
    }

    private AgentSimCards createAgentSimCards(String agentIp) {
        return new AgentSimCards(agentIp, fetchSimCardsForAgent(agentIp));
    }

    private List<CloudServerSim> fetchSimCardsForAgent(String agentIp) {
        return CloudServerController.CONTROLLER.isConnected() ? CloudServerController.CONTROLLER.getAllSimCardForAgent(agentIp) : new ArrayList<>();
    }
}
