/*
 * Defines the fixed table that ties each agent command to its HTTP route, the class that runs it
 * and the body parameter names it reads. The enum constructor builds each constant once. It turns
 * the trailing-"?" marker on each parameter name into a map from name to optional flag, kept in
 * declaration order. Routes come from the static get, post and delete factories of HttpRequest.
 * Callers read the public final fields directly and ask isOptional whether a body parameter may be
 * missing.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.commands.app.BackgroundApp;
import com.torlelin.image.agent.appium.backend.commands.app.BackgroundWebApp;
import com.torlelin.image.agent.appium.backend.commands.app.CloseApp;
import com.torlelin.image.agent.appium.backend.commands.app.CloseWebApp;
import com.torlelin.image.agent.appium.backend.commands.app.InstallApp;
import com.torlelin.image.agent.appium.backend.commands.app.IsAppInstalled;
import com.torlelin.image.agent.appium.backend.commands.app.LaunchWebApp;
import com.torlelin.image.agent.appium.backend.commands.app.ResetApp;
import com.torlelin.image.agent.appium.backend.commands.app.ResetWebApp;
import com.torlelin.image.agent.appium.backend.commands.device.DeviceAction;
import com.torlelin.image.agent.appium.backend.commands.device.Drag;
import com.torlelin.image.agent.appium.backend.commands.device.GetDevicesInformation;
import com.torlelin.image.agent.appium.backend.commands.device.ResetNetworkConditions;
import com.torlelin.image.agent.appium.backend.commands.device.SetNetworkProfile;
import com.torlelin.image.agent.appium.backend.commands.device.Sleep;
import com.torlelin.image.agent.appium.backend.commands.device.Swipe;
import com.torlelin.image.agent.appium.backend.commands.device.SwipeWhileNotFound;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.CollapseStatusBar;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.GetCurrentActivity;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.GetDeviceTime;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.GetDeviceTimeWithMillis;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.GetNetworkConnection;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.GetOrientation;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.IsScreenLocked;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.PerformTouchActions;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.PerformTouchSequence;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.PressKeyCommand;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.PressPower;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.PushFileCommand;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.SetLocation;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.SetLocationProviders;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.SetNetworkConnection;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.SetOrientation;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.Shake;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.SleepAndUnlock;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.StartActivity;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.TypeText;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.UninstallAppCommand;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.Unlock;
import com.torlelin.image.agent.appium.backend.commands.element.ClickElementCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetElementAttributeCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetElementCssPropertyCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetElementLocationCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetElementRectCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetElementSizeCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetElementTextCommand;
import com.torlelin.image.agent.appium.backend.commands.element.GetElementTextOrEmptyCommand;
import com.torlelin.image.agent.appium.backend.commands.element.IsElementEnabledCommand;
import com.torlelin.image.agent.appium.backend.commands.element.IsElementOnScreenCommand;
import com.torlelin.image.agent.appium.backend.commands.element.IsElementSelectedCommand;
import com.torlelin.image.agent.appium.backend.commands.element.PressEnterCommand;
import com.torlelin.image.agent.appium.backend.commands.element.SetElementValueCommand;
import com.torlelin.image.agent.appium.backend.commands.element.TypeTextAndHideKeyboardCommand;
import com.torlelin.image.agent.appium.backend.commands.element.TypeTextCommand;
import com.torlelin.image.agent.appium.backend.commands.find.FindChildElement;
import com.torlelin.image.agent.appium.backend.commands.find.FindChildElements;
import com.torlelin.image.agent.appium.backend.commands.find.FindElement;
import com.torlelin.image.agent.appium.backend.commands.find.FindElements;
import com.torlelin.image.agent.appium.backend.commands.session.CreateSession;
import com.torlelin.image.agent.appium.backend.commands.session.CreateSessionWithChecks;
import com.torlelin.image.agent.appium.backend.commands.session.QuitSession;
import com.torlelin.image.agent.appium.backend.commands.session.ResetSession;
import com.torlelin.image.agent.appium.backend.commands.session.Screenshot;
import com.torlelin.image.agent.appium.backend.commands.session.SetImplicitTimeout;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.torlelin.image.agent.appium.backend.commands.HttpRequest.delete;
import static com.torlelin.image.agent.appium.backend.commands.HttpRequest.get;
import static com.torlelin.image.agent.appium.backend.commands.HttpRequest.post;

/**
 * The command table: one constant per command class, with its route (null for commands only run
 * from inside the agent or in place of another command) and the body parameters it reads. A
 * parameter name ending in "?" is optional. URL parameters are the names in braces.
 */
public enum AppiumCommand {
    /**
     * Both session-creation constants read "desiredCapabilities", but only NEW_SESSION has a
     * route; the checked variant has none of its own.
     */
    NEW_SESSION("newSession", post("/session"), CreateSession.class, "desiredCapabilities"),
    NEW_SESSION_WITH_CHECKS("newSessionWithChecks", null, CreateSessionWithChecks.class, "desiredCapabilities"),
    /**
     * QUIT uses DELETE on the session path while RESET_SESSION posts to ".../reset", yet both
     * carry the command name "quit", so commandName alone does not pick out one constant.
     */
    QUIT("quit", delete("/session/{sessionId}"), QuitSession.class),
    // Ends the session like QUIT, so it shares the quit handler that drops the session.
    RESET_SESSION("quit", post("/session/{sessionId}/reset"), ResetSession.class),
    SCREENSHOT("screenshot", get("/session/{sessionId}/screenshot"), Screenshot.class),
    /**
     * Neither "type" nor "ms" ends in "?", so isOptional returns false for both.
     */
    SET_TIMEOUT("setTimeout", post("/session/{sessionId}/timeouts"), SetImplicitTimeout.class, "type", "ms"),

    /**
     * The four find constants read the same using/value pair; the child variants also take the
     * parent element from the {id} path segment, which is why {id} is not listed as a body
     * parameter.
     */
    FIND_ELEMENT("findElement", post("/session/{sessionId}/element"), FindElement.class, "using", "value"),
    FIND_ELEMENTS("findElements", post("/session/{sessionId}/elements"), FindElements.class, "using", "value"),
    FIND_CHILD_ELEMENT("findChildElement", post("/session/{sessionId}/element/{id}/element"), FindChildElement.class, "using", "value"),
    FIND_CHILD_ELEMENTS("findChildElements", post("/session/{sessionId}/element/{id}/elements"), FindChildElements.class, "using", "value"),

    /**
     * Element commands take the element from the {id} path segment; of this group only
     * ELEMENT_SET_VALUE declares a body parameter ("value").
     */
    ELEMENT_CLICK("clickElement", post("/session/{sessionId}/element/{id}/click"), ClickElementCommand.class),
    ELEMENT_GET_TEXT("getElementText", get("/session/{sessionId}/element/{id}/text"), GetElementTextCommand.class),
    ELEMENT_GET_TEXT_OR_EMPTY("getElementTextOrEmpty", get("/session/{sessionId}/element/{id}/text_or_empty"), GetElementTextOrEmptyCommand.class),
    /**
     * These two constants carry a second path parameter, {name} and {propertyName}, besides
     * {sessionId} and {id}.
     */
    ELEMENT_GET_ATTRIBUTE("getElementAttribute", get("/session/{sessionId}/element/{id}/attribute/{name}"), GetElementAttributeCommand.class),
    ELEMENT_GET_CSS_PROPERTY("getElementValueOfCssProperty", get("/session/{sessionId}/element/{id}/css/{propertyName}"), GetElementCssPropertyCommand.class),
    ELEMENT_GET_LOCATION("getElementLocation", get("/session/{sessionId}/element/{id}/location"), GetElementLocationCommand.class),
    ELEMENT_GET_SIZE("getElementSize", get("/session/{sessionId}/element/{id}/size"), GetElementSizeCommand.class),
    ELEMENT_GET_RECT("getElementRect", get("/session/{sessionId}/element/{id}/rect"), GetElementRectCommand.class),
    ELEMENT_IS_ENABLED("isElementEnabled", get("/session/{sessionId}/element/{id}/enabled"), IsElementEnabledCommand.class),
    ELEMENT_IS_SELECTED("isElementSelected", get("/session/{sessionId}/element/{id}/selected"), IsElementSelectedCommand.class),
    ELEMENT_IS_DISPLAYED("isElementDisplayed", get("/session/{sessionId}/element/{id}/displayed"), IsElementOnScreenCommand.class),
    ELEMENT_SET_VALUE("sendKeysToElement", post("/session/{sessionId}/element/{id}/value"), SetElementValueCommand.class, "value"),
    ELEMENT_CLEAR("clearElement", post("/session/{sessionId}/element/{id}/clear"), TypeTextCommand.class),
    ELEMENT_CLEAR_AND_HIDE_KEYBOARD("clearElementAndHideKeyboard", post("/session/{sessionId}/element/{id}/clear_and_hide_keyboard"), TypeTextAndHideKeyboardCommand.class),
    ELEMENT_SUBMIT("submitElement", post("/session/{sessionId}/element/{id}/submit"), PressEnterCommand.class),

    /**
     * A class named LaunchApp exists in both the app and device packages, so both are written
     * fully qualified: LAUNCH_APP binds the app one and ACTIVATE_APP the device one; importing
     * either would make the other reference ambiguous or wrong.
     */
    LAUNCH_APP("launchApp", post("/session/{sessionId}/appium/app/launch"), com.torlelin.image.agent.appium.backend.commands.app.LaunchApp.class),
    /**
     * The web variants of launch, close, reset and background have no route and mirror the
     * parameters of their native counterparts; for example, both background constants read
     * "seconds".
     */
    LAUNCH_WEB_APP("launchWebApp", null, LaunchWebApp.class),
    CLOSE_APP("closeApp", post("/session/{sessionId}/appium/app/close"), CloseApp.class),
    CLOSE_WEB_APP("closeWebApp", null, CloseWebApp.class),
    RESET_APP("resetApp", post("/session/{sessionId}/appium/app/reset"), ResetApp.class),
    RESET_WEB_APP("resetWebApp", null, ResetWebApp.class),
    BACKGROUND_APP("backgroundApp", post("/session/{sessionId}/appium/app/background"), BackgroundApp.class, "seconds"),
    BACKGROUND_WEB_APP("backgroundWebApp", null, BackgroundWebApp.class, "seconds"),
    /**
     * App-management constants take their target from the body: installApp reads "appPath", while
     * isAppInstalled, removeApp and activateApp read "bundleId".
     */
    INSTALL_APP("installApp", post("/session/{sessionId}/appium/device/install_app"), InstallApp.class, "appPath"),
    IS_APP_INSTALLED("isAppInstalled", post("/session/{sessionId}/appium/device/app_installed"), IsAppInstalled.class, "bundleId"),
    REMOVE_APP("removeApp", post("/session/{sessionId}/appium/device/remove_app"), UninstallAppCommand.class, "bundleId"),
    ACTIVATE_APP("activateApp", post("/session/{sessionId}/appium/device/activate_app"), com.torlelin.image.agent.appium.backend.commands.device.LaunchApp.class, "bundleId"),

    /**
     * The deviceAction and network-condition constants have no route, so no HTTP request maps to
     * them through this table.
     */
    DEVICE_ACTION("deviceAction", null, DeviceAction.class, "action"),
    SET_NETWORK_CONDITIONS("setNetworkConditions", null, SetNetworkProfile.class, "profileName", "ms"),
    CLEAR_NETWORK_CONDITIONS("clearNetworkConditions", null, ResetNetworkConditions.class),
    /**
     * CloseKeyboard also exists in two packages: CLOSE_KEYBOARD binds the device class on
     * ".../close_keyboard", while HIDE_KEYBOARD binds the deviceactions class on
     * ".../appium/device/hide_keyboard".
     */
    CLOSE_KEYBOARD("closeKeyboard", post("/session/{sessionId}/close_keyboard"), com.torlelin.image.agent.appium.backend.commands.device.CloseKeyboard.class),
    DRAG("drag", post("/session/{sessionId}/drag"), Drag.class, "using", "value", "offsetX", "offsetY"),
    GET_DEVICES_INFORMATION("getDevicesInformation", get("/session/{sessionId}/devices_information"), GetDevicesInformation.class),
    SLEEP("sleep", post("/session/{sessionId}/sleep"), Sleep.class, "ms"),
    SWIPE("swipe", post("/session/{sessionId}/swipe"), Swipe.class, "direction", "offset", "duration"),
    /**
     * This constant combines the locator pair with the swipe settings into eight body parameters,
     * all required under isOptional since none carries "?".
     */
    SWIPE_WHILE_NOT_FOUND("swipeWhileNotFound", post("/session/{sessionId}/swipe_while_not_found"), SwipeWhileNotFound.class,
            "using", "value", "direction", "offset", "duration", "delay", "maxSwipeRounds", "doClick"),

    HIDE_KEYBOARD("hideKeyboard", post("/session/{sessionId}/appium/device/hide_keyboard"), com.torlelin.image.agent.appium.backend.commands.deviceactions.CloseKeyboard.class),
    COLLAPSE_STATUS_BAR("collapseStatusBar", post("/session/{sessionId}/collapse_status_bar"), CollapseStatusBar.class),
    GET_CURRENT_ACTIVITY("getCurrentActivity", get("/session/{sessionId}/appium/device/current_activity"), GetCurrentActivity.class),
    /**
     * START_ACTIVITY lists nine body parameters with no "?" marker, so isOptional reports each,
     * including the intent fields, as required.
     */
    START_ACTIVITY("startActivity", post("/session/{sessionId}/appium/device/start_activity"), StartActivity.class,
            "appPackage", "appActivity", "appWaitPackage", "appWaitActivity", "dontStopAppOnReset", "intentAction",
            "intentCategory", "intentFlags", "optionalIntentArguments"),
    GET_DEVICE_TIME("getDeviceTime", get("/session/{sessionId}/appium/device/system_time"), GetDeviceTime.class),
    /**
     * Unlike GET_DEVICE_TIME, the millisecond variant sits directly under the session path rather
     * than under "/appium/device/".
     */
    GET_DEVICE_TIME_WITH_MILLIS("getDeviceTimeWithMillis", get("/session/{sessionId}/system_time_millis"), GetDeviceTimeWithMillis.class),
    /**
     * The get and set network-connection constants share one path and differ only by HTTP method,
     * as do the two orientation constants, so matching a request needs both method and path.
     */
    GET_NETWORK_CONNECTION("getNetworkConnection", get("/session/{sessionId}/network_connection"), GetNetworkConnection.class),
    SET_NETWORK_CONNECTION("setNetworkConnection", post("/session/{sessionId}/network_connection"), SetNetworkConnection.class, "name", "parameters"),
    GET_SCREEN_ORIENTATION("getScreenOrientation", get("/session/{sessionId}/orientation"), GetOrientation.class),
    SET_SCREEN_ORIENTATION("setScreenOrientation", post("/session/{sessionId}/orientation"), SetOrientation.class, "orientation"),
    /**
     * The lock-state read is routed as POST, not GET, so clients must post to that path to get it.
     */
    IS_SCREEN_LOCKED("isLocked", post("/session/{sessionId}/appium/device/is_locked"), IsScreenLocked.class),
    /**
     * LOCK is bound to SleepAndUnlock and reads "seconds" from the body.
     */
    LOCK("lock", post("/session/{sessionId}/appium/device/lock"), SleepAndUnlock.class, "seconds"),
    UNLOCK("unlock", post("/session/{sessionId}/appium/device/unlock"), Unlock.class),
    PRESS_KEYCODE("pressKeyCode", post("/session/{sessionId}/appium/device/press_keycode"), PressKeyCommand.class, "keycode"),
    PRESS_POWER("pressPower", post("/session/{sessionId}/press_power"), PressPower.class),
    SHAKE("shake", post("/session/{sessionId}/appium/device/shake"), Shake.class),
    PUSH_FILE("pushFile", post("/session/{sessionId}/appium/device/push_file"), PushFileCommand.class, "path", "data"),
    SET_LOCATION("setLocation", post("/session/{sessionId}/location"), SetLocation.class, "location"),
    TOGGLE_LOCATION_SERVICES("toggleLocationServices", post("/session/{sessionId}/appium/device/toggle_location_services"), SetLocationProviders.class),
    TYPE_TEXT("sendKeysToActiveElement", post("/session/{sessionId}/keys"), TypeText.class, "value"),
    PERFORM_TOUCH_SEQUENCE("touchPerform", post("/session/{sessionId}/touch/perform"), PerformTouchSequence.class, "actions"),
    PERFORM_TOUCH_ACTIONS("touchMultiPerform", post("/session/{sessionId}/touch/multi/perform"), PerformTouchActions.class, "actions");

    /**
     * Name under which the command is known; it is not unique across constants, because QUIT and
     * RESET_SESSION both use "quit".
     */
    public final String commandName;
    /**
     * The HTTP method and path built by the HttpRequest factories, or null when the command has no
     * route.
     */
    public final HttpRequest description;
    /** Body parameter names, each mapped to whether it is optional. */
    public final Map<String, Boolean> parameters = new LinkedHashMap<>();
    /**
     * The BaseCommand subclass that carries out the command; constants may share or reuse such
     * classes across packages, so the class is not a unique key either.
     */
    public final Class<? extends BaseCommand> commandClass;

    /**
     * Runs once per constant while the enum initialises. The parameters map is final only as a
     * reference: it stays a mutable LinkedHashMap, and each constant's map is one instance seen by
     * every caller. If a name is listed twice, the later flag overwrites the earlier one while the
     * entry keeps its first position in iteration order.
     */
    AppiumCommand(String commandName, HttpRequest description, Class<? extends BaseCommand> commandClass, String... parameters) {
        this.commandName = commandName;
        this.description = description;
        this.commandClass = commandClass;
        for (String parameter : parameters) {
            // Only a single trailing "?" marks a name optional; a "?" anywhere else is kept as
            // part of the name.
            boolean optional = parameter.endsWith("?");
            // One character is cut off for optional names, so "timeout?" becomes key "timeout"
            // mapped to true, "ms" stays "ms" mapped to false, and "a??" becomes "a?" mapped to
            // true.
            this.parameters.put(optional ? parameter.substring(0, parameter.length() - 1) : parameter, optional);
        }
    }

    /**
     * Returns the stored flag for a declared name and true for any name the constant does not
     * declare, so an undeclared parameter never counts as required. For example,
     * SLEEP.isOptional("ms") is false and SLEEP.isOptional("foo") is true.
     */
    public boolean isOptional(String name) {
        return parameters.getOrDefault(name, true);
    }
}
