/*
 * Base of the device commands: subclasses implement execute and use the context, timeout and
 * target serial number that are set here.
 */
package com.torlelin.image.agent.commands;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.image.agent.AgentContext;

/**
 * An agent command run on one device (the base of the SIM card commands). Its output, status and
 * answers go to its context.
 */
public abstract class XmlRpcAgent {

    protected final AgentContext context;
    /**
     * Stored as given; no unit or range is checked here.
     */
    private final int timeout;
    /**
     * Null until setDeviceSerialNumber is called, and getDeviceName depends on it having been set.
     */
    private String deviceSerialNumber;

    public XmlRpcAgent(AgentContext context, int timeout) {
        this.context = context;
        this.timeout = timeout;
    }

    public abstract void execute();

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    /**
     * The attached device's name, or the serial number when the device is not attached here.
     */
    public String getDeviceName() {
        Device device = DeviceManager.getInstance().getDevice(deviceSerialNumber);
        // The DeviceManager singleton is asked on every call, so a device that detaches later
        // falls back to its serial number.
        return device != null ? device.getName() : deviceSerialNumber;
    }

    public AgentContext getContext() {
        return context;
    }

    public int getTimeout() {
        return timeout;
    }
}
