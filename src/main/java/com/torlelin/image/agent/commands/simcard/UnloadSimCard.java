/*
 * Unloads whatever sim card is currently on the device through the cloud server, finding the
 * current card via SimCache or GetSimCard.findSimForDevice. A device with no card is reported as
 * success without calling the server, and a successful unload starts a background SimCache
 * refresh.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.DeviceFilters;
import com.torlelin.image.agent.AgentContext;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.cache.SimCache;
import com.torlelin.image.agent.commands.XmlRpcAgent;
import com.torlelin.utils.concurrent.ThreadPool;

public class UnloadSimCard extends XmlRpcAgent {
    /**
     * When true the current sim comes from SimCache; the two-argument constructor leaves it false.
     */
    private boolean useCache;

    public UnloadSimCard(AgentContext context, int timeout) {
        this(context, timeout, false);
    }

    public UnloadSimCard(AgentContext context, int timeout, boolean useCache) {
        super(context, timeout);
        this.useCache = useCache;
    }

    @Override
    public void execute() {
        String message;
        boolean status;
        String udid = getDeviceSerialNumber();

        CloudServerSim simToUnload;
        if (useCache) {
            simToUnload = SimCache.CACHE.getCurrentSimCard(udid);
        } else {
            simToUnload = GetSimCard.findSimForDevice(udid, DeviceFilters.findAgentId(udid));
        }

        if (simToUnload != null) {
            // Status follows the server's boolean result; the cache refresh runs only when it
            // returns true.
            if (CloudServerController.CONTROLLER.unloadSimCard(udid)) {
                status = true;
                message = "Succeed to unload sim card from device: " + getDeviceName();
                refreshAfterUnload();
            } else {
                status = false;
                message = "Error: failed to unload sim card from device: " + getDeviceName();
            }
        } else {
            status = true;
            message = "There is no sim card to unload from device: " + getDeviceName();
        }
        context.print(message);
        context.setStatus(status);
    }

    private void refreshAfterUnload() {
        // The refresh is submitted to the shared thread pool, so execute returns before the cache
        // is updated.
        ThreadPool.getInstance().submit("poll and update cloud server devices mssb thread", () -> SimCache.CACHE.refreshCache());
    }
}
