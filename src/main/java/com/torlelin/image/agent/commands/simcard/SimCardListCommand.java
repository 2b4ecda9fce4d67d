/*
 * Wraps either AvailableSimCards or AssignSimCards, chosen once by the available flag, and
 * forwards execution, device serial, context and timeout to it.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.image.agent.AgentContext;
import com.torlelin.image.agent.commands.XmlRpcAgent;

/**
 * Lists either the available or the assigned SIM cards of a device.
 */
public class SimCardListCommand extends XmlRpcAgent {

    XmlRpcAgent delegate;

    public SimCardListCommand(AgentContext context, boolean available, int timeout) {
        super(context, timeout);
        // The delegate is built without the cache flag, so it reads through DeviceFilters and the
        // cloud server rather than SimCache.
        delegate = available ?
                new AvailableSimCards(context, timeout) :
                new AssignSimCards(context, timeout);
    }

    @Override
    public void execute() {
        delegate.execute();
    }

    @Override
    public void setDeviceSerialNumber(String deviceSerialNumber) {
        // Forwarding the serial is needed because execute runs on the delegate, which reads its
        // own serial.
        delegate.setDeviceSerialNumber(deviceSerialNumber);
    }

    @Override
    public AgentContext getContext() {
        return delegate.getContext();
    }

    @Override
    public int getTimeout() {
        return delegate.getTimeout();
    }
}
