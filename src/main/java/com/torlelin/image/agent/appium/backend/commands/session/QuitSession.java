/*
 * Command that ends the session and sends the device home unless the session's dontGoHomeOnQuit
 * value is true.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.config.CapabilityReader;

public class QuitSession extends ReleaseSession {
    @Override
    protected void doExecute() {
        boolean dontGoHome = sessionStore.get(CapabilityReader.dontGoHomeOnQuit);
        finishSession(dontGoHome);
    }
}
