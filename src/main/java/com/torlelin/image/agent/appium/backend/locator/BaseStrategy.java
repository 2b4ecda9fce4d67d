/*
 * Shared state of the platform strategies: the Device they search, the UIAutomation flag and the
 * two type attributes. getInfo hands the Device on to ElementContext.
 */
package com.torlelin.image.agent.appium.backend.locator;

abstract class BaseStrategy extends ElementContext {
    protected final Device device;
    protected final boolean uiAutomation;
    protected final Attribute fallbackTypeAttribute = AttributeMapper.forName("class");
    protected final Attribute nativeTypeAttribute = AttributeMapper.forName("XCElementType");

    BaseStrategy(Device device, boolean uiAutomation) {
        this.device = device;
        this.uiAutomation = uiAutomation;
    }

    protected boolean isInstrumented() {
        // Reads the flag that the ElementContext factory set when it built the Device.
        return device.instrumented;
    }

    @Override
    public Device getInfo() {
        return device;
    }
}
