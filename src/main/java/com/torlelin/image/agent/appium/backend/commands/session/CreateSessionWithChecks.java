/*
 * Session creation that first settles the automation name from the device's major version. It then
 * chooses the element context strategy based on whether the result counts as UIAutomation. From
 * there it continues like CreateSession: new store, factory install, shared setup and the
 * capabilities as result. Any exception is logged and becomes a session-not-created error.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.CapabilityOption;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityNormalizer;
import com.torlelin.image.agent.appium.backend.config.CapabilityReader;
import com.torlelin.image.agent.appium.backend.locator.ElementContext;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.STAppiumException;
import com.torlelin.image.agent.appium.backend.session.SessionStore;

import java.util.Map;

public class CreateSessionWithChecks extends SessionSetup {
    @Override
    protected void doExecute() {
        try {
            Map<String, Object> desiredCapabilities = CapabilityNormalizer.normalize(getMap("desiredCapabilities"));
            // Must run before isUiAutomation reads the capabilities, because it may overwrite the
            // automation name.
            setAutomationName(desiredCapabilities);

            boolean isUiAutomation = CapabilityReader.isUiAutomation(desiredCapabilities);
            ElementContext elementContext = CapabilityReader.selectStrategyFor(desiredCapabilities, isUiAutomation);
            SessionStore store = new SessionStore(desiredCapabilities);
            store.setElementContext(elementContext);

            commandFactory.setSessionStore(store);
            configureSession(desiredCapabilities);
            setResult(desiredCapabilities);
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            throw new STAppiumException(ErrorCode.SESSION_NOT_CREATED);
        }
    }

    public int getMajorVersion() {
        try {
            // Keeps the text of device.version up to the first dot: "8.4" gives 8 and "12" gives
            // 12. A missing property or non-numeric text makes this return -1.
            return Integer.parseInt(((String) controller.getDeviceProperty("device.version").get("text")).split("\\.")[0].trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Calling equalsIgnoreCase on the literals keeps this false, rather than throwing, for a null
     * name.
     */
    private static boolean isUiAutomationOrXcui(String automationName) {
        return "UIAutomation".equalsIgnoreCase(automationName) || "XCUITest".equalsIgnoreCase(automationName);
    }

    public void setAutomationName(Map<String, Object> desiredCapabilities) {
        int majorVersion = getMajorVersion();
        // Versions 1 through 8 force UIAutomation whatever was requested; -1 and 0 fall through to
        // the next check.
        if (majorVersion > 0 && majorVersion < 9) {
            desiredCapabilities.put(CapabilityOption.AUTOMATION_NAME.key, "UIAutomation");
        } else if (!isUiAutomationOrXcui(CapabilityReader.getAutomationName(desiredCapabilities))) {
            desiredCapabilities.put(CapabilityOption.AUTOMATION_NAME.key, "XCUITest");
        }
    }
}
