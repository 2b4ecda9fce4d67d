/*
 * Six factories pair a platform strategy with a Device: the web contexts are never instrumented,
 * and the iOS ones also take the UIAutomation flag. The public helpers only forward to the
 * LocatorStrategy methods the subclass implements, so resolve and getAttribute(query) return
 * whatever toLocator and mapAttribute build.
 */
package com.torlelin.image.agent.appium.backend.locator;

/**
 * The strategy a session finds elements with, bound to the zone they are found in. Elements keep
 * a copy of the context they were found in.
 */
public abstract class ElementContext implements LocatorStrategy, Cloneable {

    public static ElementContext androidWeb() {
        return new AndroidLocatorStrategy(new Device(Device.WEB, false));
    }

    public static ElementContext androidInstrumented() {
        return new AndroidLocatorStrategy(new Device(Device.NATIVE, true));
    }

    public static ElementContext androidNative() {
        return new AndroidLocatorStrategy(new Device(Device.NATIVE, false));
    }

    public static ElementContext iosWeb(boolean uiAutomation) {
        return new IosLocatorStrategy(new Device(Device.WEB, false), uiAutomation);
    }

    public static ElementContext iosInstrumented(boolean uiAutomation) {
        return new IosLocatorStrategy(new Device(Device.NATIVE, true), uiAutomation);
    }

    public static ElementContext iosNative(boolean uiAutomation) {
        return new IosLocatorStrategy(new Device(Device.NATIVE, false), uiAutomation);
    }

    public abstract Device getInfo();

    /**
     * Returns this object itself, not a copy; copyStrategy is what makes copies.
     */
    public ElementContext getCurrentContext() {
        return this;
    }

    public boolean isNative() {
        return Device.NATIVE.equals(getInfo().zone);
    }

    public ResolvedLocator resolve(Locator locator) {
        return toLocator(locator);
    }

    public Attribute getAttribute(AttributeQuery query) {
        return mapAttribute(query);
    }

    /**
     * The attribute that holds an element's text.
     */
    public Attribute getAttribute() {
        // The same text attribute on every platform, with no strategy mapping applied.
        return AttributeMapper.forName("text");
    }
}
