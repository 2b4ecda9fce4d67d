/*
 * Builds the status value from the product version that LicenseManager reports and from the JVM's
 * os.name, os.arch and os.version properties. It then sends that value through the inherited
 * JSONWP value response.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.appium.backend.commands.AppiumCommand;
import com.torlelin.licenseutil.LicenseManager;

import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Answers GET /wd/hub/status with the build version and the operating system of the agent.
 */
class StatusHandler extends JsonwpCommandHandler {

    public StatusHandler(AppiumServer server, AppiumCommand command) {
        super(server, command);
    }

    @Override
    public void handle(Request request, Response response) {
        // Logs and runs the inherited handling first. When checkMethod returns false for a non-GET
        // request, nothing more is written here.
        super.logAndHandle(request, response);
        if (!checkMethod(request, response, "get")) {
            return;
        }
        Map<String, Object> build = new HashMap<>();
        build.put("version", LicenseManager.getInstance().getProductVersion());
        Map<String, Object> os = new HashMap<>();
        os.put("name", System.getProperty("os.name"));
        os.put("arch", System.getProperty("os.arch"));
        os.put("version", System.getProperty("os.version"));
        Map<String, Object> status = new HashMap<>();
        status.put("build", build);
        status.put("os", os);
        // The session id is null because status belongs to no session. The value looks like
        // {build: {version}, os: {name, arch, version}}.
        respondWithValue(null, status, response);
    }
}
