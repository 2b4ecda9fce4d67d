/*
 * Declares the command set a device controller exposes: element lookup and gestures, text entry,
 * app install and launch, device binding and release, network and location settings, reporting and
 * support data. Most commands return a map rather than a typed value, so callers read results by
 * key and cast them. Several commands come in overloaded pairs, and an implementation must supply
 * every overload. Some integer settings have a plain getter paired with a setter that returns a
 * map. Execution hooks and device binding by serial number return nothing or a boolean instead of
 * a map.
 */
package com.torlelin.image;

import com.torlelin.imagestudio.exec.ExecutionOptions;
import com.torlelin.utils.DontObfuscate;

import java.awt.Rectangle;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DontObfuscate
public interface ControllerInterface {

    /**
     * The map's key type is unbounded and its values are Object, so a caller must know the keys
     * and cast each value it reads; rec and zoomRec are separate Rectangle arguments and are easy
     * to swap.
     */
    Map<?, Object> waitForElementToAppear(String zone, String element, int index, int timeoutSecs, Rectangle rec, QueryType queryType, boolean forImage, String context, boolean force, boolean only, Rectangle zoomRec);

    void initCommandParams();

    String convertClientPathToLocalPath(String filePath);

    void updatePostScreen();

    /**
     * Takes only a command name and returns nothing, so a check can report a problem only by
     * throwing or by side effect.
     */
    void preExecutionChecking(String commandName);

    void aboutToExecute(String reportPath, ExecutionOptions options, List<com.torlelin.imagestudio.exec.ExecutionDefinition> definitions);

    void releaseController();

    /**
     * The Collection type promises neither order nor uniqueness of the serial numbers.
     */
    Collection<String> getActiveDevicesSerialNumbers();

    void setInRun(boolean running);

    Map<String, ?> setApplicationTitle(String title);

    UiHandler getUiHandler();

    File saveImage(com.torlelin.device.model.DeviceModel deviceModel, com.torlelin.image.agent.ScreenCapture screenCapture, Map<String, Object> extInfo, String filePath, boolean forceSave);

    /**
     * The getter returns a plain int, while its setter returns a map.
     */
    int getDragStartDelay();

    /**
     * The return type is the concrete HashMap, so an implementation cannot return any other Map
     * class that is not a HashMap subclass.
     */
    HashMap<String, ?> setDragStartDelay(int delay);

    Map<String, ?> dragDrop(String zone, String element, int index, String targetElement, int targetIndex, int speed);

    /**
     * Overloaded by the five-argument drag further down, which takes no speed; implementations
     * must provide both.
     */
    Map<String, ?> drag(String zone, String element, int index, int dx, int dy, int speed);

    Map<String, ?> elementListSelect(String zone, String locator, int index, boolean click);

    Map<String, ?> runNativeAPICall(String zone, String element, int index, String call);

    Map<String, ?> elementGetText(String zone, String element, int index);

    Map<String, ?> elementSendText(String zone, String locator, int index, String value);

    Map<String, ?> click(String zone, String element, int index, int clickCount);

    Map<String, ?> elementSetProperty(String zone, String locator, int index, String name, String value);

    Map<String, ?> setDevice(String device);

    Map<String, ?> clearDeviceLog();

    Map<String, ?> getDeviceLog();

    Map<String, ?> closeKeyboard();

    Map<String, ?> pinch(boolean inward, int x, int y, int distance);

    /**
     * Unlike the wildcard maps, this result is typed Map<String, Object>, so its values come back
     * as Object.
     */
    Map<String, Object> install(String source, boolean instrument, boolean keepData);

    Map<String, ?> uninstall(String app);

    Map<String, ?> applicationClose(String app);

    Map<String, ?> applicationClearData(String packageName);

    /**
     * Three positional boolean flags follow the device name, and swapping any two of them still
     * compiles.
     */
    Map<String, ?> releaseDevice(String device, boolean releaseAgent, boolean removeFromList, boolean releaseFromCloud);

    Map<String, ?> getDevicesInformation();

    Map<String, ?> getConnectedDevices();

    Map<String, ?> resetDeviceBridge();

    /**
     * The no-argument resetDeviceBridge above is a separate overload and must be implemented as
     * well.
     */
    Map<String, ?> resetDeviceBridge(String deviceType);

    Map<String, ?> lockDevice(String query);

    String getAppTitle();

    Map<String, ?> addDevice(String serial, String name);

    Map<String, ?> launch(String app, boolean instrument, boolean stopIfRunning);

    Map<String, ?> hybridRunJavascript(String elementXpath, int index, String script);

    Map<String, ?> sendText(String text);

    Map<String, ?> swipe(String direction, int offset, int durationMs);

    Map<String, ?> flick(String direction, int offset);

    Map<String, ?> dragCoordinates(int x1, int y1, int x2, int y2, int durationMs);

    Map<String, ?> openDevice();

    Map<String, ?> setNetworkConditions(String profile);

    Map<String, ?> closeDevice();

    Map<String, ?> reboot(int timeoutMillis);

    /**
     * Read counterpart of setDefaultClickDownTime, which also returns a HashMap rather than the
     * int.
     */
    int getDefaultClickDownTime();

    HashMap<String, ?> setDefaultClickDownTime(int millis);

    Map<String, ?> clickCoordinate(int x, int y, int clickCount);

    Map<String, ?> collectSupportData(String path, String application, String device, String scenario, String expected, String actual);

    /**
     * Adds two boolean flags to the six-argument collectSupportData above; both overloads are
     * required.
     */
    Map<String, ?> collectSupportData(String path, String application, String device, String scenario, String expected, String actual, boolean withDumps, boolean withScreen);

    String getClientID();

    boolean ownsDeviceBySN(String deviceSerialNumber);

    /**
     * Returns a boolean, whereas bindDeviceBySN below returns nothing.
     */
    boolean unbindDeviceBySN(String deviceSerialNumber);

    void bindDeviceBySN(String deviceSerialnumber);

    /**
     * Counterpart of preExecutionChecking with the same command-name-only signature.
     */
    void postExecutionChecking(String commandName);

    Map<String, ?> getDeviceProperty(String key);

    void setAppiumStMode();

    Map<String, ?> report(String stepName, boolean passed);

    void setCapabilities(Map<String, Object> capabilities);

    Map<String, ?> lockPreReservedDevice(int timeout);

    String createNewManagerTest();

    Map<String, ?> setReporter(String format, String directory, String testName);

    Map<String, ?> elementGetProperty(String zone, String element, int index, String name);

    Map<String, Object> getInstalledApplications();

    Map<?, Object> getBrowserTabIdList();

    Map<?, Object> getCurrentBrowserTabId();

    Map<String, ?> getVisualDump(String zone);

    Map<String, ?> setShowReport(boolean showReport);

    Map<String, ?> deviceAction(String action);

    Map<?, Object> switchToBrowserTab(String tabId);

    Map<String, ?> setProperty(String key, String value);

    Map<String, Object> getCurrentApplicationName();

    Map<String, ?> getNetworkConnection(String switchName);

    Map<String, Object> run(String command);

    Map<String, ?> setLocation(String latitude, String longitude);

    Map<String, ?> shake();

    Map<String, ?> setNetworkConditions(String networkProfile, int networkLatency);

    Map<String, ?> drag(String zone, String element, int index, int dx, int dy);

    Map<String, ?> sleep(int timeInMillis);

    Map<String, ?> setProjectBaseDirectory(String projectPath);

    Map<String, ?> releaseClient();

    Map<String, ?> setDefaultTimeout(int timeout);

    Map<String, ?> setShowPassImageInReport(boolean showPassImage);

    /**
     * Eight String arguments in a row precede the flags, so argument order is checked only by
     * position; the timeout is a long in milliseconds, unlike the int timeouts elsewhere.
     */
    Map<String, ?> startActivity(String packageName, String appActivity, String waitPackage, String waitActivity, String intentAction, String intentCategory, String intentFlags, String extras, boolean stopApp, long timeoutMillis);

    Map<String, ?> setSpeed(String value);

    Map<String, ?> capture(String imageName);

    /**
     * Combines the swipe arguments with an element lookup and a round limit in a single call.
     */
    Map<String, ?> swipeWhileNotFound(String swipeDirection, int offset, int durationMs, String zone, String element, int index, int delayMs, int maxRounds, boolean click);

    Map<String, ?> getNVProfiles();

    /**
     * Takes a boxed Boolean, so null can be passed, and what null means is left to the
     * implementation.
     */
    Map<String, ?> setNetworkConnection(String switchName, Boolean on);

    Map<String, ?> getProperty(String key);

    Map<String, ?> generateReport(boolean offline);

    /**
     * Adds an x and y pair to the four-argument click above.
     */
    Map<String, ?> click(String zone, String locator, int index, int clickCount, int x, int y);

    /**
     * Adds a horizontal flag to the four-argument pinch above.
     */
    Map<String, ?> pinch(boolean inward, int x, int y, int distance, boolean horizontal);

    /**
     * Returns a cache entry instead of a map, looked up by its key.
     */
    com.torlelin.image.agent.appium.cache.CacheEntry getById(String cacheKey);

    Map<String, ?> findElements(String zone, String parentXpath, String searchMethod, String searchData);

    /**
     * Applies one context to every id in the array and returns nothing.
     */
    void setAppiumContextForAll(String[] ids, com.torlelin.image.agent.appium.backend.locator.ElementContext context);

    Map<String, ?> touchDown(String zone, String locator, int index);

    Map<String, ?> touchDownCoordinate(int x, int y);

    Map<String, ?> touchMove(String zone, String locator, int index);

    Map<String, ?> touchMoveCoordinate(int x, int y);

    /**
     * Carries no element or position, unlike touchDown and touchMove.
     */
    Map<String, ?> touchUp();
}
