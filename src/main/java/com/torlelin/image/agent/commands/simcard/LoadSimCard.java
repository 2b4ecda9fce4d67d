/*
 * Loads a named sim card onto the device through the cloud server. execute runs fixed steps, any
 * of which can stop it with status false: resolve the device serial, find the sim by name, check
 * it is among the device's available sims, unload the current sim, then load the new one. Lookups
 * use SimCache when the cache flag is set, otherwise the cloud server through
 * AvailableSimCards.getAvailableSims and GetSimCard.findSimForDevice. A successful load starts a
 * background cache refresh.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.DeviceFilters;
import com.torlelin.image.agent.AgentContext;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.cache.SimCache;
import com.torlelin.image.agent.commands.XmlRpcAgent;
import com.torlelin.utils.concurrent.ThreadPool;

import java.util.List;

public class LoadSimCard extends XmlRpcAgent {

    private String cardName;
    private boolean useCache;

    public LoadSimCard(AgentContext context, String cardName, int timeout) {
        this(context, cardName, timeout, false);
    }

    public LoadSimCard(AgentContext context, String cardName, int timeout, boolean useCache) {
        super(context, timeout);
        this.cardName = cardName;
        this.useCache = useCache;
    }

    @Override
    public void execute() {
        String message = "";
        context.print("");
        boolean status;
        String udid = getDeviceSerialNumber();
        // A missing serial stops here before any server call.
        if (udid == null) {
            context.print("Error: Failed to find device");
            context.setStatus(false);
            return;
        }

        CloudServerSim simToLoad;
        if (useCache) {
            simToLoad = SimCache.CACHE.getSimCardByName(udid, cardName);
        } else {
            // The first sim whose name exactly equals cardName is chosen; the comparison is
            // case-sensitive.
            simToLoad = CloudServerController.CONTROLLER.getAllSimCardForAgent(DeviceFilters.findAgentId(udid))
                    .stream()
                    .filter(s -> s.getName().equals(cardName))
                    .findFirst()
                    .orElse(null);
        }

        if (simToLoad == null) {
            context.print("Error: Failed to load sim card to device: " + getDeviceName() + ", sim card " + cardName + " not found.");
            context.setStatus(false);
            return;
        }

        // Availability is checked against the same source as the name lookup: cached device sims
        // or the live available list.
        List<CloudServerSim> availableSims;
        if (useCache) {
            availableSims = SimCache.CACHE.getDeviceSimCards(udid);
        } else {
            availableSims = AvailableSimCards.getAvailableSims(DeviceFilters.findAgentId(udid));
        }
        // Membership is decided by CloudServerSim.equals against the available list.
        if (!availableSims.contains(simToLoad)) {
            message = context.getPrefix() + "Error: sim card '" + cardName + "' is not accessible sim card for device " + getDeviceName();
            context.print(message);
            context.setStatus(false);
            return;
        }

        CloudServerSim currentSim;
        if (useCache) {
            currentSim = SimCache.CACHE.getCurrentSimCard(udid);
        } else {
            currentSim = GetSimCard.findSimForDevice(udid, DeviceFilters.findAgentId(udid));
        }
        // The old card is unloaded before the new one is loaded; if that unload fails the method
        // stops without attempting the load. With no current sim, unloadSim returns true and
        // nothing is unloaded.
        if (!unloadSim(currentSim, udid)) {
            context.print("Failed to unload previous sim card: " + currentSim.getName() + " before loading sim card: " + cardName);
            context.setStatus(false);
            return;
        }

        // The server's boolean result alone decides status; the cache refresh is scheduled only
        // when it is true.
        if (CloudServerController.CONTROLLER.loadSimCard(udid, simToLoad)) {
            message = context.getPrefix() + "Load sim card '" + cardName + "' to device: " + getDeviceName() + " successful";
            status = true;
            refreshAfterLoad();
        } else {
            message = context.getPrefix() + "Error: failed to load sim card '" + cardName + "' to device: " + getDeviceName();
            status = false;
        }

        context.print(message);
        context.setStatus(status);
    }

    // Unloads the currently loaded sim card, if any; returns false when unloading fails
    private boolean unloadSim(CloudServerSim currentSim, String udid) {
        String message = "";
        if (currentSim != null) {
            if (CloudServerController.CONTROLLER.unloadSimCard(udid)) {
                message = "Unload sim card " + currentSim.getName() + " from device " + getDeviceName();
                context.print(message);
            } else {
                context.setStatus(false);
                message = "Error: failed to unload sim card from device: " + getDeviceName() + " before attempting to load sim card " + cardName;
                context.print(message);
                return false;
            }
        }
        return true;
    }

    /**
     * Hands SimCache.refreshCache to the shared thread pool so execute returns without waiting;
     * cache reads made before the refresh finishes can still see the old state.
     */
    private void refreshAfterLoad() {
        ThreadPool.getInstance().submit("poll and update cloud server devices mssb thread", () -> SimCache.CACHE.refreshCache());
    }
}
