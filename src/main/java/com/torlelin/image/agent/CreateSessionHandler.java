/*
 * Handles a session-creation request: it reads desiredCapabilities from the JSON body, builds a
 * device query, creates a controller and locks a device on a pool thread with a 300-second wait.
 * It then registers an ActionCallback under a new random session id and runs the create command
 * through it. Once the controller exists, every failure path releases the session and answers
 * SESSION_NOT_CREATED, while success answers with the command's value.
 */
package com.torlelin.image.agent;

import com.torlelin.config.RuntimeConfig;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.DeviceQueryBuilder;
import com.torlelin.image.agent.appium.backend.commands.AppiumCommand;
import com.torlelin.image.agent.appium.backend.commands.ActionCallback;
import com.torlelin.image.agent.appium.backend.commands.ActionCallbacks;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.gson.Gson;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.restlet.Request;
import org.restlet.Response;

class CreateSessionHandler extends JsonwpCommandHandler {
    final AppiumServer agent;

    public CreateSessionHandler(AppiumServer agent, AppiumCommand command) {
        super(agent, command);
        this.agent = agent;
    }

    @Override
    public void handle(Request request, Response response) {
        super.logAndHandle(request, response);
        if (!checkHttpMethod(request, response)) return;

        final String json = request.getEntityAsText();
        Map<String, Object> parsed = parseCapabilities(json);
        // parseCapabilities returns null both for an empty body and for a body without a
        // desiredCapabilities key, so both get this error with no session id.
        if (parsed == null) {
            respondWithError(null, ErrorCode.SESSION_NOT_CREATED.statusCode, response, "The request has no desiredCapabilities", null);
            return;
        }
        Integer timeout = AppiumServer.toTimeoutMillis(parsed.get("newCommandTimeout"));
        DeviceQueryBuilder queryBuilder = new DeviceQueryBuilder(parsed);
        String query = queryBuilder.buildQuery();

        final String sessionId = newSessionId();
        // The client id embeds the session id, tying the controller, the lock-in-progress flag and
        // the session release to this one request.
        String clientId = "clientID:jsonwp:version=1.00:" + sessionId;

        final ControllerInterface controller = agent.controllerManager.createController(null, clientId, timeout);
        controller.setAppiumStMode();

        boolean isDeviceReserved = RuntimeConfig.preReservedDevice;
        AppiumServer._log.debug("Appium request to init session with desiredCapabilities " + json);

        // With a pre-reserved device the lock call gets 299000 ms, just under the 300-second wait
        // on the future below, so the inner lock can give up before the outer wait times out;
        // otherwise the device is chosen by the query.
        Callable<Object> call = () -> (isDeviceReserved ? controller.lockPreReservedDevice(299000) : controller.lockDevice(query));

        Future<Object> future = com.torlelin.utils.concurrent.ThreadPool.getInstance().submit("lock-device", call);
        Map result = null;
        // The flag marks this client as locking while the wait runs and is cleared in the finally
        // block whatever the outcome.
        ControllerManager.getInstance().setLockInProgress(clientId, true);
        try {
            result = (Map) future.get(300, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            AppiumServer._log.error("Call to lock device failed with error message " + e.getMessage());
            // On interrupt, failure or timeout the lock task is cancelled and the controller
            // released before replying, so no device stays held for a session that was never
            // created.
            future.cancel(true);
            AppiumServer.releaseSession(controller, clientId);
            respondWithError(sessionId, ErrorCode.SESSION_NOT_CREATED.statusCode, response, "Call to lock device failed", e);
            return;
        } finally {
            ControllerManager.getInstance().setLockInProgress(clientId, false);
        }
        controller.setCapabilities(parsed);
        // A null result, a result without "status", or a status of true all count as a successful
        // lock; only an explicit false reaches the "Could not find device" branch.
        if (result == null || !result.containsKey("status") || ((Boolean) result.get("status"))) {
            boolean isAndroid = false;
            if ((result != null) && (result.get("text") != null)) {
                String text = result.get("text").toString();
                // The OS is read from the text after "OS: ", e.g. "... OS: Android 13" gives
                // isAndroid true; when the marker is missing or sits at position 0 the lock is
                // treated as failed.
                int i = text.indexOf("OS: ");
                if (i > 0) {
                    String osValue = text.substring(i + 4);
                    isAndroid = osValue.startsWith("Android");
                } else {
                    String errorMessage = "Could not lock device for execution with device query " + query;
                    AppiumServer._log.error(errorMessage);
                    AppiumServer.releaseSession(controller, clientId);
                    respondWithError(sessionId, ErrorCode.SESSION_NOT_CREATED.statusCode, response, errorMessage, null);
                    return;
                }
            }
            // The callback is stored under the session id before the create command runs and is
            // removed again on each failure path below.
            ActionCallback callback = (isAndroid ? ActionCallbacks.forAndroid((Controller) controller) : ActionCallbacks.forNonAndroid((Controller) controller));
            agent.sessions.put(sessionId, callback);

            try {
                // Adds reportUrl to the capabilities before they are passed to the create command.
                addReportUrl(parsed, controller);
                ImmutableMap args = ImmutableSortedMap.of("desiredCapabilities", parsed);
                CommandResult commandResult = callback.execute(command, args).getResult();
                if (commandResult.status == ErrorCode.SUCCESS.statusCode) {
                    AppiumServer._log.debug("Successfully created appium factory with sessionId " + sessionId);
                    respondWithValue(sessionId, commandResult.value, response);
                } else {
                    agent.sessions.remove(sessionId);
                    AppiumServer.releaseSession(controller, clientId);
                    respondWithError(sessionId, ErrorCode.SESSION_NOT_CREATED.statusCode, response, "Failed to create session", null);
                }
            } catch (Exception e) {
                String errorMessage = "Failed to create appium factory with sessionId " + sessionId;
                AppiumServer._log.error(errorMessage, e);
                agent.sessions.remove(sessionId);
                AppiumServer.releaseSession(controller, clientId);
                respondWithError(sessionId, ErrorCode.SESSION_NOT_CREATED.statusCode, response, errorMessage, e);
            } finally {
                // Clears the lock flag once more; it was already cleared after the lock wait.
                ControllerManager.getInstance().setLockInProgress(clientId, false);
            }

        } else {
            AppiumServer._log.error("Could not find device");
            AppiumServer.releaseSession(controller, clientId);
            // result is non-null here, since a null result takes the success branch, so its
            // errorMessage can be passed on.
            respondWithError(sessionId, ErrorCode.SESSION_NOT_CREATED.statusCode, response, (String) result.get("errorMessage"), null);
        }
    }

    private void addReportUrl(Map<String, Object> caps, ControllerInterface controller) {
        // createNewManagerTest runs on a pool thread with a 20-second limit; on timeout or failure
        // it is cancelled and the capabilities go on without reportUrl.
        Future<String> futureUrl = com.torlelin.utils.concurrent.ThreadPool.getInstance().submit("create-test-manager", controller::createNewManagerTest);
        try {
            String url = futureUrl.get(20, TimeUnit.SECONDS);
            if (url != null) {
                caps.put("reportUrl", url);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e1) {
            futureUrl.cancel(true);
        }
    }

    private String newSessionId() {
        return UUID.randomUUID().toString();
    }

    private Map<String, Object> parseCapabilities(String json) {
        Gson gson = new Gson();
        // Gson yields a raw Map, or null for an empty body; a missing desiredCapabilities key also
        // leads to a null return.
        Map parsed = gson.fromJson(json, Map.class);
        if (parsed == null) {
            return null;
        }
        return (Map<String, Object>) parsed.get("desiredCapabilities");
    }
}
