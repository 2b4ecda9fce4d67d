/*
 * Hosts one HTTP endpoint that sends JSON wire protocol requests under /wd/hub and XML-RPC
 * requests under /xmlrpc to handler restlets. prepareServer reads the optional commandTimeOut
 * property and builds the Restlet component with its log service and router. It then attaches one
 * handler for each AppiumCommand that has a URL. runServer prepares the component if that has not
 * happened yet, then starts it. The handlers read the sessions map, the shared ControllerManager
 * and the static commandTimeout.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.ActionCallback;
import com.torlelin.image.agent.appium.backend.commands.AppiumCommand;
import com.torlelin.imagestudio.model.AppProperties;
import com.torlelin.licenseutil.LicenseSessionRegistry;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.data.Protocol;
import org.restlet.routing.Router;

public class AppiumServer implements AgentServer{
	static Logger _log = Logger.getLogger(AppiumServer.class.getName());
	/**
	 * Seconds, with -1 meaning no limit. Because it is static, the last prepareServer call that
	 * finds the property sets it for every handler. A value that is not a number makes
	 * Integer.valueOf throw out of prepareServer.
	 */
	static Integer commandTimeout = -1;
	

	/**
	 * Keyed by the client session id taken from the URL. A command request is served only if its
	 * id is present here and a controller is registered for the derived client id. A concurrent
	 * map is used because request threads read it.
	 */
	ConcurrentHashMap<String, ActionCallback> sessions = new ConcurrentHashMap<>();

	ControllerManager controllerManager = ControllerManager.getInstance();
	private Component restletComponent;
	private int port;

	public AppiumServer() {
		// A null component marks the server as not yet prepared, and runServer checks for it.
		restletComponent = null;
	}

	public void prepareServer(int port) {
		this.port = port;
		String timeOut = AppProperties.getInstance().getProperty("commandTimeOut");
		if (null != timeOut) {
			commandTimeout = Integer.valueOf(timeOut);
		}
		restletComponent = new Component();
		restletComponent.setLogService(new AppiumLogService(this));

		restletComponent.getServers().add(Protocol.HTTP, port);

		AgentRouter router = new AgentRouter(this, restletComponent.getContext().createChildContext());
		restletComponent.getDefaultHost().attach("", router);

		// iterate over all commands (and respective URLs)
		attachCommandRoutes(router);
		attachXmlRpcRoute(router);
		_log.debug("Finished init HTTP server for JSONWP and XMLRPC on port " + this.port);
	}

	private void attachXmlRpcRoute(Router router) {
		router.attach("/xmlrpc", new XmlRpcRestlet());
	}

	public boolean runServer() {
		try {
			if (restletComponent == null) {
				// Builds the component lazily with whatever port setPort stored, for when
				// prepareServer was never called.
				prepareServer(getPort());
			}
			restletComponent.start();
		} catch (Exception e) {
			_log.error("Could not start APPIUM Server", e);
			return false;
		}
		return true;
	}

	public int getPort() {
		return port;
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	public void shutDownWebServer() {
		try {
			restletComponent.stop();
		} catch (Exception e) {
			_log.error("Could not stop APPIUM Server", e);
		}
	}

	public boolean isRunning() {
		return restletComponent.isStarted();
	}

	private void attachCommandRoutes(Router router) {

		// iterate over all commands (and respective URLs) - attach to Host
		for (AppiumCommand command : AppiumCommand.values()) {
			// Commands with no description or URL get no route of their own.
			if (command.description == null || command.description.getUrl() == null) {
				continue;
			}

			// newSession and quit go to their own handlers. Every other command goes to
			// JsonwpCommandHandler, which rejects requests whose session is unknown.
			if ("newSession".equals(command.commandName)) {
				router.attach("/wd/hub" + command.description.getUrl(),
						new CreateSessionHandler(this, command));

			} else if ("quit".equals(command.commandName)) {
				router.attach("/wd/hub" + command.description.getUrl(), new QuitSessionHandler(this, command));
			} else {
				router.attach("/wd/hub" + command.description.getUrl(), new JsonwpCommandHandler(this, command));
			}

		}

		// some special URLs
		router.attach("/wd/hub/status", new StatusHandler(this, null));
		router.attach("/wd/hub/sessions", new JsonwpSessionsHandler(this, null));
		router.attach("/wd/hub/session/{sessionId}/", new UnimplementedCommandHandler(this, null));
		router.attach("/wd/hub/session/{sessionId}", new UnimplementedCommandHandler(this, null));
		router.attach("/wd/hub/", new UnimplementedCommandHandler(this, null));
	}



	// converts a timeout in seconds to milliseconds, defaulting to 60 seconds
	static Integer toTimeoutMillis(Object timeout) {
		// A Double is truncated, so 2.7 becomes 2 and then 2000 ms. A negative value becomes 60,
		// giving 60000 ms. Any other type, such as a String, returns null rather than the default.
		Integer millis = null;
		if (timeout != null) {
			if (timeout instanceof Double) {
				millis = ((Double) timeout).intValue();
			} else if (timeout instanceof Integer) {
				millis = (Integer) timeout;
			}
		} else {
			millis = 60;
		}
		if (millis != null) {
			if (millis.intValue() < 0) {
				millis = 60;
			}
			millis = millis.intValue() * 1000;
		}
		return millis;
	}



	/**
	 * Removes the controller from the shared manager, then releases the license entry held under
	 * clientSessionId. If the first call throws, the release does not run.
	 */
	static void releaseSession(ControllerInterface controller, String clientSessionId) {
		ControllerManager.getInstance().removeController(controller);
		LicenseSessionRegistry.getInstance().release(clientSessionId);
	}

}
