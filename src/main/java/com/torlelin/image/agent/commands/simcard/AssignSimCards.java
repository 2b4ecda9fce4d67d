/*
 * Reports all sim cards the cloud server holds for the device's agent, in use or not, and stores
 * their names on the context. The list comes from SimCache when the cache flag is set; otherwise
 * DeviceFilters maps the device serial to an agent id and CloudServerController is asked directly.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.DeviceFilters;
import com.torlelin.image.agent.AgentContext;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.cache.SimCache;
import com.torlelin.image.agent.commands.XmlRpcAgent;

import java.util.List;

public class AssignSimCards extends XmlRpcAgent {

    /**
     * When true, execute reads SimCache instead of the cloud server; the two-argument constructor
     * leaves it false.
     */
    private boolean useCache;

    public AssignSimCards(AgentContext context, int timeout) {
        this(context, timeout, false);
    }

    public AssignSimCards(AgentContext context, int timeout, boolean useCache) {
        super(context, timeout);
        this.useCache = useCache;
    }

    @Override
    public void execute() {
        String message;
        boolean status;
        List<CloudServerSim> simCardList;
        String udid = getDeviceSerialNumber();
        if (useCache) {
            simCardList = SimCache.CACHE.getAgentSimCards(udid);
        } else {
            String agentId = DeviceFilters.findAgentId(udid);
            // An unknown agent leaves the list null, which is reported as a failure rather than as
            // an empty list.
            simCardList = (agentId != null) ? CloudServerController.CONTROLLER.getAllSimCardForAgent(agentId) : null;
        }

        if (simCardList != null) {
            status = true;
            // Names are stored even for an empty list, so finding no sims still ends with status
            // true.
            getContext().setSimCardsText(DeviceFilters.toSimCardNames(simCardList));
            if (simCardList.size() > 0) {
                message = "Assign sim cards for device: " + getDeviceName() + ": " + '{' + DeviceFilters.formatSimCards(simCardList) + '}';
            } else {
                message = "There are no potential sim cards for device " + getDeviceName();
            }

        } else {
            status = false;
            message = "Failed to retrieve assign sim cards for device: " + getDeviceName();
        }
        context.print(message);
        context.setStatus(status);
    }
}
