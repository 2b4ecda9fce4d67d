/*
 * Serves one JSON wire protocol command per instance. handle checks that a command is bound and
 * that the HTTP method matches. processCommand then validates the session and builds a
 * ParsedCommand from URL placeholders and the JSON body. It runs the command on the shared thread
 * pool through the session's ActionCallback and writes a JSON reply with sessionId, status and
 * value. Error replies map an ErrorCode to an HTTP status and a message, and subclasses reuse
 * logAndHandle, checkMethod and the respond helpers for endpoints that run no command.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.ActionCallback;
import com.torlelin.image.agent.appium.backend.commands.AppiumCommand;
import com.torlelin.image.agent.appium.backend.commands.Command;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.ControllerInterface;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

class JsonwpCommandHandler extends Restlet {
	final AppiumServer server;
	protected AppiumCommand command;

	public JsonwpCommandHandler(AppiumServer server, AppiumCommand command) {
		super();
		this.server = server;
		this.command = command;
	}

	/**
	 * Base Restlet handling always runs first. With a null command the reply is always the
	 * unimplemented-command error, whatever the method or session.
	 */
	@Override
	public void handle(Request request, Response response) {
		logAndHandle(request, response);

		if (command == null) {
			respondWithError(getSessionId(request), ErrorCode.UNIMPLEMENTED_COMMAND.statusCode, response, "Unimplemented command", null);
			return;
		}

		if (!checkHttpMethod(request, response)) {
			return;
		}

		processCommand(request, response);
	}

	protected void logAndHandle(Request request, Response response) {
		AppiumServer._log.debug("Got HTTP " + request.getMethod() + " request for URL " + request.getHostRef());
		super.handle(request, response);
	}

	private void processCommand(Request request, Response response) {
		AppiumServer._log.debug("Processing HTTP " + request.getMethod() + " request for URL " + request.getHostRef());
		String sessionId = getSessionId(request);
		String clientId = null;
			if (sessionId != null) {
				// Controllers are looked up under this prefixed form. JsonwpSessionsHandler builds
				// the same string, so the two must stay in step.
				clientId = "clientID:jsonwp:version=1.00:" + sessionId;
			}

			// Three things must all hold: an id in the URL, a callback in server.sessions and a
			// live controller. If any one is missing, the reply is NO_SUCH_SESSION.
			if (sessionId == null || server.sessions.get(sessionId) == null || server.controllerManager.getController(clientId) == null) {
				respondWithError(sessionId, ErrorCode.NO_SUCH_SESSION.statusCode, response, "Invalid session ID", null);
				return;
			}

			ParsedCommand parsedCommand;
			try {
				parsedCommand = buildCommand(request);
			} catch (InvalidParameterException ex) {
				AppiumServer._log.error("Request does not contain expected parameters", ex);
                respondWithError(sessionId, ErrorCode.INVALID_ARGUMENT.statusCode, response, "Request does not contain expected parameters", ex);
                return;
            }

			AppiumServer._log.debug("Appium-SessionId:" + sessionId + ") About to execute " + parsedCommand.toString());

			CommandResult commandResult = executeCommand(sessionId, clientId, parsedCommand);

			AppiumServer._log.debug("Appium-SessionId:" + sessionId + ") Finished execution of " + parsedCommand.toString() + ". StatusCode="
					+ commandResult.status);
			// A failed result passes the string form of its value as the error message. A TIMEOUT
			// result has a null value, so only the ErrorCode's own message is sent.
			if (commandResult.status == ErrorCode.SUCCESS.statusCode) {
				respondWithValue(sessionId, commandResult.value, response);
			} else {
				respondWithError(sessionId, commandResult.status, response, commandResult.value == null ? null : String.valueOf(commandResult.value), null);
			}

	}

	/**
	 * The request method is compared case-insensitively with the method the command declares, so
	 * GET matches get. A mismatch sets 405 with no body.
	 */
	protected boolean checkHttpMethod(Request request, Response response) {
		String method = request.getMethod().getName();
		if (method == null || !method.equalsIgnoreCase(command.description.getMethodName())) {
			AppiumServer._log.debug("URL " + request.getHostRef() + " does not support this method " + method);
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return false;
		}
		return true;
	}

	protected boolean checkMethod(Request request, Response response, String method) {
		String requestMethod = request.getMethod().getName();
		if (requestMethod == null || !requestMethod.equalsIgnoreCase(method)) {
			AppiumServer._log.debug("URL " + request.getHostRef() + " does not support this method " + requestMethod);
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return false;
		}
		return true;
	}

	/**
	 * Collects the names between braces in the command URL; for example,
	 * /session/{sessionId}/element/{id} gives sessionId and id. The lazy .*? stops at the first
	 * closing brace, so neighbouring placeholders stay separate.
	 */
	protected Set<String> getUrlParameterNames(AppiumCommand command) {
		Set<String> urlParameterNames = new HashSet<>();
		if (command.description == null || command.description.getUrl() == null) {
			return urlParameterNames;
		}
		String url = command.description.getUrl();
		Pattern pattern = Pattern.compile("\\{.*?\\}");
		Matcher matcher = pattern.matcher(url);
		while (matcher.find()) {
			String placeholder = matcher.group(0);
			urlParameterNames.add(placeholder.substring(1, placeholder.length() - 1));
		}
		return urlParameterNames;
	}

	/**
	 * URL placeholders win over body fields: a key already taken from the URL is never read from
	 * the body. Each name is tried exactly as written and then in lowercase, so a key spelled in
	 * any other case is not found.
	 */
	protected ParsedCommand buildCommand(Request request) {

		ParsedCommand parsedCommand = new ParsedCommand(server);
		parsedCommand.methodName = command.commandName;
		parsedCommand.parameters = new HashMap<>();

		Map<String, Object> attributes = request.getAttributes();

		for (String name : getUrlParameterNames(command)) {
			Object value = attributes.get(name);
			if (value == null) {
				value = attributes.get(name.toLowerCase());
			}

			if (value == null) {
				// This exception is turned into an INVALID_ARGUMENT reply by processCommand.
				throw new InvalidParameterException("Missing parameter " + name);
			}
			
			parsedCommand.parameters.put(name, value);
		}

		String body = request.getEntityAsText();
		// An empty body makes Gson return null, which is replaced below. Gson turns JSON numbers
		// into Double, so a value of 5 arrives as 5.0, which is one reason toTimeoutMillis accepts
		// Double.
		Map data = new Gson().fromJson(body, Map.class);
		if (data == null) {
			data = new HashMap<>();
		}

		for (String key : command.parameters.keySet()) {
			if (parsedCommand.parameters.containsKey(key)) {
				continue;
			}

			Object value = data.get(key);
			if (value == null) {
				value = data.get(key.toLowerCase());
			}
			
			// An absent optional parameter is left out of the map rather than stored as null.
			// ImmutableMap.builder would reject a null value in executeCommand.
			if (value == null && !command.isOptional(key)) {
				throw new InvalidParameterException("Missing parameter " + key);
			}
			if (value != null) {
				parsedCommand.parameters.put(key, value);
			}
		}

		return parsedCommand;
	}

	protected String getSessionId(Request request) {
		Object sessionId = request.getAttributes().get("sessionId");
		return sessionId == null ? null : sessionId.toString();
	}

	private CommandResult executeCommand(String clientSessionId, String clientId, final ParsedCommand parsedCommand) {
		CommandResult commandResult = null;

		// If the session is no longer in the map, nothing runs and the method returns null.
		final ActionCallback callback = server.sessions.get(clientSessionId);
		if (callback != null) {
			// The worker thread gets an immutable copy, so the command sees a fixed set of
			// parameters.
			final ImmutableMap<String, Object> params = ImmutableMap.<String, Object>builder()
					.putAll(parsedCommand.parameters).build();
			String origThreadName = Thread.currentThread().getName();
			// runName labels the pooled task with the caller's thread name, the command and the
			// session, for example "http-3-click-sid:ab12".
			String runName = origThreadName + "-" + parsedCommand.methodName + "-sid:" + clientSessionId;
			try {
				Future<CommandResult> future = com.torlelin.utils.concurrent.ThreadPool.getInstance().submit(runName, () -> {
                    // A null Command means the session's backend has no implementation for this
                    // command, which is reported as UNIMPLEMENTED_COMMAND.
                    Command cmd = callback.createCommand(JsonwpCommandHandler.this.command, params);
                    if (cmd == null) {
                        return new CommandResult(ErrorCode.UNIMPLEMENTED_COMMAND.statusCode, null);
                    } else {
                        return cmd.execute();
                    }
                });
				try {
					if (AppiumServer.commandTimeout > 0) {
						// A configured timeout below 300 seconds is raised to 300. For example,
						// commandTimeOut=60 waits 300 s and 600 waits 600 s. Zero, or the default
						// -1, waits with no limit.
						commandResult = future.get(Math.max(AppiumServer.commandTimeout, 300), TimeUnit.SECONDS);
					} else {
						commandResult = future.get();
					}
				} catch (InterruptedException | ExecutionException e) {
					// cancel(true) interrupts the worker. The client sees the message of the cause
					// when there is one, otherwise the message of the exception itself.
					future.cancel(true);
					String message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
                    return new CommandResult(ErrorCode.UNHANDLED_ERROR.statusCode, message);
                } catch (TimeoutException e) {
                    // A timeout is reported as TIMEOUT with a null value, so the client gets only
                    // the ErrorCode message.
                    future.cancel(true);
					commandResult = new CommandResult(ErrorCode.TIMEOUT.statusCode, null);
				}

			} catch (Throwable e) {
				// Any other throwable interrupts the client and marks it not running before
				// UNHANDLED_ERROR is reported. The value is the message, or the Throwable itself
				// when it has no message.
				AppiumServer._log.error("JSONWP Agent worker exception", e);
				ControllerManager.getInstance().interruptClient(clientId);
				ControllerManager.getInstance().setRunning(clientId, false);
                return new CommandResult(ErrorCode.UNHANDLED_ERROR.statusCode, e.getMessage() == null ? e : e.getMessage());
            } finally {
                // This block runs on every path, including the early returns above. It clears the
                // running flag, lets the controller check its state after the named method and
                // records the client's time.
                ControllerManager.getInstance().setRunning(clientId, false);
                ControllerInterface controller = ControllerManager.getInstance().getController(clientId);
                if (controller != null) {
                    controller.postExecutionChecking(parsedCommand.methodName);
                }
                ControllerManager.getInstance().setTime(clientId);
                Thread.currentThread().setName(origThreadName);
			}
		}
		return commandResult;
	}

	/**
	 * A null session id is written as a fixed placeholder, so the reply always has a sessionId
	 * field.
	 */
	protected String buildJsonBody(String clientSessionId, Object value, int status) {
		Map<String, Object> bodyMap = new HashMap<>();
		bodyMap.put("sessionId", clientSessionId == null ? "session-id-not-given" : clientSessionId);
		bodyMap.put("status", status);
		bodyMap.put("value", value);

		return new Gson().toJson(bodyMap);
	}

	protected void respondWithJson(String value, Response response) {
		Representation result = new StringRepresentation(value, MediaType.APPLICATION_JSON);
		result.setCharacterSet(CharacterSet.UTF_8);
		response.setEntity(result);
		response.setStatus(Status.SUCCESS_OK);
	}

	protected void respondWithValue(String clientSessionId, Object value, Response response) {
		// A null result is sent as an empty string, so the reply always has a value field.
		if (value == null)
			value = "";
		String result = buildJsonBody(clientSessionId, value, ErrorCode.SUCCESS.statusCode);
		Representation entity = new StringRepresentation(result, MediaType.APPLICATION_JSON);
		entity.setCharacterSet(CharacterSet.UTF_8);
		response.setEntity(entity);
		response.setStatus(Status.SUCCESS_OK);
	}

	protected void respondWithError(String clientSessionId, int respStatus, Response response, String message, Exception e) {
		AppiumServer._log.error("Setting HTTP response for failed command execution with sessionId " + clientSessionId + " errorMessage=" + message, e);
		// A code that ErrorCode does not know keeps the raw message and falls back to HTTP 500. A
		// known code supplies the HTTP status and prefixes its own message; for example, message
		// "x" becomes errorCode.message + " (x) ".
		int httpStatus = Status.SERVER_ERROR_INTERNAL.getCode();
		ErrorCode errorCode = ErrorCode.fromCode(respStatus);
		if (errorCode != null) {
			message = errorCode.message + (message == null ? "" : (" (" + message + ") "));
			httpStatus = errorCode.httpStatus;
		}
		Map<String, Object> value = new HashMap<>();
        value.put("message", message);
        addStackTrace(value, e);
        String result = buildJsonBody(clientSessionId, value, respStatus);
        Representation entity = new StringRepresentation(result, MediaType.APPLICATION_JSON);
        entity.setCharacterSet(CharacterSet.UTF_8);
        response.setEntity(entity);
        response.setStatus(Status.valueOf(httpStatus));
	}

	/**
	 * Each stack frame becomes a map of file, class, method and line, stored as an array under
	 * stackTrace. A null exception or an empty trace adds nothing.
	 */
	protected void addStackTrace(Map<String, Object> value, Exception e){
	    if (e != null) {
			
			StackTraceElement[] stackTrace = e.getStackTrace();
			
			if (stackTrace.length > 0) {
				Map<String, Object> traceMap[] = new Map[stackTrace.length];
				for (int i = 0; i < stackTrace.length; i++) {
					traceMap[i] = new HashMap<>();
					traceMap[i].put("fileName", stackTrace[i].getFileName());
					traceMap[i].put("className", stackTrace[i].getClassName());
					traceMap[i].put("methodName", stackTrace[i].getMethodName());
					traceMap[i].put("lineNumber", stackTrace[i].getLineNumber());
				}
				value.put("stackTrace", traceMap);
			}
		}
    }
}
