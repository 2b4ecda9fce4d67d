/*
 * Chooses between unloading and loading a sim card from the card name and forwards execution,
 * device serial, context and timeout to that delegate.
 */
package com.torlelin.image.agent.commands.simcard;

import com.torlelin.image.agent.AgentContext;
import com.torlelin.image.agent.commands.XmlRpcAgent;

public class SimCardLoadCommand extends XmlRpcAgent {

    private XmlRpcAgent delegate;

    public SimCardLoadCommand(AgentContext context, String cardName, int timeout) {
        super(context, timeout);
        // A null or empty name means unload; any other name, even one of only spaces, goes to
        // LoadSimCard without the cache flag.
        if (cardName == null || cardName.isEmpty()) {
            delegate = new UnloadSimCard(context, timeout);
        } else {
            delegate = new LoadSimCard(context, cardName, timeout);
        }
    }

    @Override
    public void execute() {
        delegate.execute();
    }

    @Override
    public void setDeviceSerialNumber(String deviceSerialNumber) {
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
