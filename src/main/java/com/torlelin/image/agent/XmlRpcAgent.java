/*
 * Runs the XML-RPC agent on a standalone Apache XML-RPC WebServer. prepareServer reads the
 * commandTimeOut property and builds the server with its handler mapping. runServer prepares the
 * server if needed, then keeps trying to start it and probe its port for about 20 seconds. The
 * fields running, serverConfigured, lastRequest and remoteHost carry state between start, stop and
 * toString, and setPort forces a rebuild on the next start. Static helpers check client session
 * ids and build the ping and error reply maps.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.edition.Edition;
import com.torlelin.image.ControllerInterface;
import com.torlelin.imagestudio.model.AppProperties;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.utils.ThreadUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

public class XmlRpcAgent implements AgentServer {
	static Logger _log = Logger.getLogger(XmlRpcAgent.class.getName());
	/**
	 * Seconds, -1 when unset. This is separate from AppiumServer.commandTimeout, although both are
	 * read from the same property.
	 */
	static Integer commandTimeout = -1;
	/**
	 * Read once when the class loads. validateClientSession compares each client version against
	 * it.
	 */
	private static final String seeTestVersion = LicenseManager.getInstance().getVersion();
	/**
	 * Time of the last request in milliseconds, or -1. toString shows its age only when both this
	 * and remoteHost are set, and both are reset on start and stop.
	 */
	private long lastRequest = -1;
	private String remoteHost = null;
	private boolean running = false;
	private int port = 8889;
	/**
	 * False until prepareServer builds a WebServer. setPort and shutDownWebServer clear it, so the
	 * next runServer builds a new one.
	 */
	private boolean serverConfigured = false;
	private WebServer webServer;
	private final ControllerProcessorFactory processorFactory = new ControllerProcessorFactory(ControllerManager.getInstance());

	public XmlRpcAgent() {
	}

	public void prepareServer(int port) {
		this.port = port;
		_log.info("Setting Agent to use the port: " + port);
		String timeOut = AppProperties.getInstance().getProperty("commandTimeOut");
		if (null != timeOut) {
			commandTimeout = Integer.valueOf(timeOut);
		}
		this.createWebServer(port);
		serverConfigured = true;
	}

	protected void createWebServer(int port) {
		this.webServer = new WebServer(port);
		registerHandlers(webServer.getXmlRpcServer(), processorFactory);
	}

	@SneakyThrows
	public static void registerHandlers(XmlRpcServer xmlRpcServer, final ControllerProcessorFactory processorFactory) {

		PropertyHandlerMapping handlerMapping = new ExtendedXmlRpcMapping();

		handlerMapping.setRequestProcessorFactoryFactory(pClass -> processorFactory);

		handlerMapping.setVoidMethodEnabled(true);
		// a void method answers nil, which XML-RPC carries only as an extension
		((XmlRpcServerConfigImpl) xmlRpcServer.getConfig()).setEnabledForExtensions(true);

		handlerMapping.addHandler("agent", Controller.class);
		// The qtpAgent handler is added only when neither edition flag rules it out. It is loaded
		// by name, so its class is needed at run time only in that case.
		if (!Edition.qtpUnavailable && !Edition.appiumStudio)
			handlerMapping.addHandler("qtpAgent", Class.forName("com.torlelin.image.agent.qtpaddin.QtpAddinController"));
		xmlRpcServer.setHandlerMapping(handlerMapping);

		xmlRpcServer.setWorkerFactory(new ThreadWorkerFactory(xmlRpcServer));
	}

	static void validateClientSession(String clientSessionId) {
		// When appiumStudio is set, a non-null id must start with one of the two listed Java
		// client prefixes, or an InternalException is thrown. This is the only check here that
		// rejects; the ones below only log or return.
		if (Edition.appiumStudio && clientSessionId != null && !clientSessionId.startsWith("clientID:JavaUI:")
				&& !clientSessionId.startsWith("clientID:JavaAppium:")) {
			throw new InternalException(null, "Only Appium client is supported in Appium Studio",
					InternalException.USER_INPUT_ERROR);
		}
		if (clientSessionId == null || clientSessionId.startsWith("clientID:UFT:QTPStatic")) {
			// nothing to check;
			return;
		}
		if (!clientSessionId.startsWith("clientID")) {
			_log.error("unknown sessionID - " + clientSessionId);
			return;
		}
		if (!clientSessionId.startsWith("clientID:Java:")
				&& !clientSessionId.startsWith("clientID:JavaUI:")
				&& !clientSessionId.startsWith("clientID:Perl:")
				&& !clientSessionId.startsWith("clientID:Python:")
				&& !clientSessionId.startsWith("clientID:Ruby:")
				&& !clientSessionId.startsWith("clientID:CSharp:")) {
			return;
		}

		String clientVersion = extractClientVersion(clientSessionId);
		if (!seeTestVersion.equals(clientVersion)) {
			_log.error("The client version - " + clientVersion + " does not match the SeeTest version - "
					+ seeTestVersion);
		}
		
	}

	/**
	 * Returns the text between "version=" and the next colon; for example,
	 * "clientID:Java:version=1.2:abc" gives "1.2". If no colon follows, substring throws and "0.0"
	 * is returned, the same as when "version=" is absent.
	 */
	private static String extractClientVersion(String clientSessionId) {
		try {
			int versionIdx = clientSessionId.indexOf("version=");
			if (versionIdx < 0) { // if the version is not around
				_log.warn("The session ID does not contain the version number");
				return "0.0";
			}
			String version = clientSessionId.substring(versionIdx + "version=".length());
			return version.substring(0, version.indexOf(':'));
		} catch (Exception e) {
			_log.error("need to update the client", e);
			return "0.0";
		}
	}

	static Map<String, Object> pingResponse() {
		final Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("status", true);
		responseMap.put("pong", true);
		return responseMap;
	}

	/**
	 * Null arguments become empty strings, so every value in the map is a plain XML-RPC type.
	 */
	public static Map<String, Object> errorResponse(String clientID, String errorMessage, String logLine) {
		final Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("status", false);
		responseMap.put("time", 0);
		responseMap.put("errorMessage", errorMessage == null ? "" : errorMessage);
		responseMap.put("logLine", logLine == null ? "" : logLine);
		responseMap.put("report", true);
		responseMap.put("clientID", clientID == null ? "" : clientID);
		responseMap.put("port", "N/A");
		responseMap.put("throwException", true);
		responseMap.put("found", false);
		return responseMap;
	}

	public boolean runServer() {


		// An agent that is already running skips the start and reports success.
		if (running) {

		} else {
			if (!serverConfigured){
				prepareServer(port);
			}
			lastRequest = -1;
			remoteHost = null;
			try {
				long start = System.currentTimeMillis();

				while (true) {
					// Once 20 seconds of failed attempts have passed, this bare Exception reaches
					// the outer catch and the method returns false.
					if (System.currentTimeMillis() - start > 20000) {
						throw new Exception();
					}
					try {
						webServer.start();
						// Connecting over loopback with no proxy checks that the server is really
						// listening. If the connection does not succeed within 5 seconds, the
						// attempt counts as failed.
						Socket sock = new Socket(Proxy.NO_PROXY);
						sock.connect(new InetSocketAddress("127.0.0.1", port), 5000);
						sock.close();
						break;
					} catch (Exception e) {
						_log.error("Failed to bound port " + port, e);
						try {
							// The server is shut down before the next try so each start begins
							// from a stopped server. Errors from the shutdown itself are ignored.
							webServer.shutdown();
						} catch (Exception e1) {
						}
						// A one-second pause between attempts. Each attempt can also wait for its
						// connect timeout, so at most about 20 attempts fit within the limit.
						Thread.sleep(1000);
					}
				}

			} catch (Exception e) {
				return false;
			}
		}
		running = true;
		_log.info("Agent Started: " + port);
		return true;
	}

	@Override
	public String toString() {
		if (!running) {
			return "Stopped";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Running ");
		if (lastRequest != -1 && remoteHost != null) {
			sb.append(", ");
			// Loopback addresses, IPv4 or IPv6, are left out; only a remote host is shown.
			if (!"127.0.0.1".equals(remoteHost) && !"0:0:0:0:0:0:0:1".equals(remoteHost)) {
				sb.append(remoteHost).append(",");
			}
			// Whole minutes since the last request; for example, 150000 ms shows as 2 min.
			sb.append(" (").append((System.currentTimeMillis() - lastRequest) / 60000).append(" min)");

			boolean added = false;

			StringBuilder deviceNames = new StringBuilder();
			Collection<ControllerInterface> controllers = ControllerManager.getInstance().getControllers();
			if (controllers != null) {
				boolean first = true;

				for (ControllerInterface controller : controllers) {
					Collection<String> deviceSerial = controller.getActiveDevicesSerialNumbers();
					for (String serial : deviceSerial) {
						Device device = DeviceManager.getInstance().getDevice(serial);
						if (device != null) {
							String name = String.valueOf(device.getDeviceInfo());
							if (!first) {
								deviceNames.append(",");
							}
							first = false;
							deviceNames.append(name);
							added = true;
						}
					}
				}
			}

			if (added) {
				sb.append("(");
				sb.append(deviceNames);
				sb.append(")");
			}
		}
		return sb.toString();
	}

	/**
	 * Does nothing unless the agent is running. Otherwise it clears state, stops the server, waits
	 * a second and releases every controller. Clearing serverConfigured makes the next runServer
	 * build a fresh WebServer.
	 */
	public void shutDownWebServer() {
		if (running) {
			lastRequest = -1;
			remoteHost = null;
			running = false;
			webServer.shutdown();
			_log.info("Agent Stopped: " + port);
			ThreadUtils.sleep(1000);
			serverConfigured = false;
			ControllerManager.getInstance().getControllers().forEach(controller -> {
				if (controller != null) {
					controller.releaseController();
				}
			});
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setPort(int port) {
		// Clearing serverConfigured makes the next runServer call prepareServer with the new port.
		// A server that is already running keeps its old port until it is stopped and started
		// again.
		serverConfigured = false;
		this.port = port;
	}

}
