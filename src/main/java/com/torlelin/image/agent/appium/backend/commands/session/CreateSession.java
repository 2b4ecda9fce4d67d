/*
 * Command that starts a session from the desiredCapabilities parameter. It normalizes the
 * capabilities, builds a SessionStore and selects an element context strategy from them. It then
 * installs the store in the command factory, runs the shared SessionSetup configuration and
 * returns the normalized capabilities. Any exception is logged and becomes a session-not-created
 * error.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityNormalizer;
import com.torlelin.image.agent.appium.backend.config.CapabilityReader;
import com.torlelin.image.agent.appium.backend.locator.ElementContext;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.STAppiumException;
import com.torlelin.image.agent.appium.backend.session.SessionStore;

import java.util.Map;

public class CreateSession extends SessionSetup {
    @Override
    protected void doExecute() {
        try {
            Map<String, Object> normalizedCaps = CapabilityNormalizer.normalize(getMap("desiredCapabilities"));
            SessionStore store = new SessionStore(normalizedCaps);

            ElementContext elementContext = CapabilityReader.selectStrategy(normalizedCaps);
            store.setElementContext(elementContext);
            // The store is installed before configureSession, so commands the factory creates
            // during setup are built against this new session.
            commandFactory.setSessionStore(store);
            configureSession(normalizedCaps);
            setResult(normalizedCaps);
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            throw new STAppiumException(ErrorCode.SESSION_NOT_CREATED);
        }
    }
}
