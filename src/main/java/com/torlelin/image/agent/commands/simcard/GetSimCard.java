/*
 * Finds the sim card currently on the device and puts its name, or an empty string when there is
 * none, into the context text. The lookup goes through SimCache or, by default, through
 * findSimForDevice, which LoadSimCard and UnloadSimCard also call to learn the current card.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.cloudserver.api.CloudServerMssbTerminal;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.DeviceFilters;
import com.torlelin.image.agent.AgentContext;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.cache.SimCache;
import com.torlelin.image.agent.commands.XmlRpcAgent;

public class GetSimCard extends XmlRpcAgent {

    private boolean useCache;

    public GetSimCard(AgentContext context, int timeout) {
        this(context, timeout, false);
    }

    public GetSimCard(AgentContext context, int timeout, boolean useCache) {
        super(context, timeout);
        this.useCache = useCache;
    }

    @Override
    public void execute() {
        String message;
        boolean status;
        // Any exception during the lookup is caught and reported with status false; a device
        // without a sim is not an error.
        try {
            CloudServerSim sim;
            String udid = getDeviceSerialNumber();
            if (useCache) {
                sim = SimCache.CACHE.getCurrentSimCard(udid);
            } else {
                String agentId = DeviceFilters.findAgentId(udid);
                sim = (agentId != null) ? findSimForDevice(udid, agentId) : null;
            }
            if (sim != null) {
                status = true;
                getContext().setText(sim.getName());
                message = "Device: " + getDeviceName() + " Sim Card name: " + sim.getName();
            } else {
                // An unknown agent also lands here, since it yields a null sim.
                status = true;
                getContext().setText("");
                message = "No Sim Card assigned for this device: " + getDeviceName();
            }
        } catch (Exception e) {
            status = false;
            message = "Error: Failed to retrieve sim card for device: " + getDeviceName();
        }

        context.print(message);
        context.setStatus(status);
    }

    /**
     * Takes the sim id of the first terminal whose device udid equals udid, then looks that id up
     * among the agent's sims. -1 marks that no terminal matched, so the second server call is
     * skipped and null returned; a matched id with no sim of that id also returns null.
     */
    protected static CloudServerSim findSimForDevice(String udid, String agentId) {
        final long simId = CloudServerController.CONTROLLER.getTerminals(agentId)
                .stream()
                .filter(terminal -> terminal.getDeviceUdid().equals(udid))
                .map(CloudServerMssbTerminal::getSimCardId)
                .findFirst()
                .orElse(-1L);
        return simId != -1L ? CloudServerController.CONTROLLER.getAllSimCardForAgent(agentId).stream().filter(sim -> sim.getId() == simId).findFirst().orElse(null) : null;
    }
}
