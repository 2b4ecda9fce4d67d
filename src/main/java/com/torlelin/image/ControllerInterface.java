package com.torlelin.image;

import com.torlelin.imagestudio.exec.ExecutionOptions;
import com.torlelin.utils.DontObfuscate;

import java.awt.Rectangle;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most commands report their outcome as a map instead of a typed value, so callers read results by
 * key.
 */
@DontObfuscate
public interface ControllerInterface {

    Map<?, Object> waitForElementToAppear(String deviceSerial, String type, int timeout, int jammed, Rectangle rec, QueryType queryType, boolean forImage, String context, boolean force, boolean only, Rectangle zoomRec);

    void initCommandParams();

    String convertClientPathToLocalPath(String filePath);

    void updatePostScreen();

    void preExecutionChecking(String appInfo);

    void aboutToExecute(String reportPath, ExecutionOptions options, List<com.torlelin.imagestudio.exec.ExecutionDefinition> definitions);

    void releaseController();

    Collection<String> getActiveDevicesSerialNumbers();

    void setInRun(boolean running);

    Map<String, ?> setApplicationTitle(String title);

    UiHandler getUiHandler();

    File saveImage(com.torlelin.device.model.DeviceModel deviceModel, com.torlelin.image.agent.ScreenCapture screenCapture, Map<String, Object> extInfo, String filePath, boolean forceSave);

    /**
     * Getter and setter pair; the setter returns a map instead of void, so the change is reported
     * like any other command.
     */
    int getDragStartDelay();

    HashMap<String, ?> setDragStartDelay(int delay);

    Map<String, ?> dragDrop(String img1, String zoomX, int pixelsX, String zoomY, int pixelsY, int jammed);

    /**
     * Overloaded by the five-argument drag further down, which takes no repeatTh; implementations
     * must provide both.
     */
    Map<String, ?> drag(String strDeviceSerial, String strElement, int x, int y, int speed, int repeatTh);

    Map<String, ?> elementListSelect(String elementType, String locator, int t, boolean passError);

    Map<String, ?> runNativeAPICall(String nativeAPIsArray, String strClass, int index, String jsonRawString);

    Map<String, ?> elementGetText(String elementName, String serialNumber, int timeout);

    Map<String, ?> elementSendText(String elementType, String locator, int t, String value);

    Map<String, ?> click(String key, String elementType, int x, int y);

    Map<String, ?> elementSetProperty(String elementType, String locator, int t, String name, String value);

    Map<String, ?> setDevice(String deviceSerial);

    Map<String, ?> clearDeviceLog();

    Map<String, ?> getDeviceLog();

    Map<String, ?> closeKeyboard();

    /**
     * Overloaded by the five-argument pinch further down; the two forms differ in both argument
     * count and types.
     */
    Map<String, ?> pinch(boolean b, int x, int y, int distance);

    Map<String, Object> install(String source, boolean instrument, boolean forceReinstall);

    Map<String, ?> uninstall(String bundleId);

    Map<String, ?> applicationClose(String scope);

    Map<String, ?> applicationClearData(String packageName);

    Map<String, ?> releaseDevice(String imagePath, boolean previewOnly, boolean seek, boolean readOnly);

    Map<String, ?> getDevicesInformation();

    Map<String, ?> getConnectedDevices();

    Map<String, ?> resetDeviceBridge();

    /**
     * Overload of the no-argument resetDeviceBridge; both must be implemented.
     */
    Map<String, ?> resetDeviceBridge(String deviceType);

    Map<String, ?> lockDevice(String elementValue);

    String getAppTitle();

    Map<String, ?> addDevice(String reportPath, String deviceSerial);

    Map<String, ?> launch(String reportPath, boolean isActivity, boolean forceIOS);

    Map<String, ?> hybridRunJavascript(String params, int targetIndex, String context);

    Map<String, ?> sendText(String deviceSerial);

    Map<String, ?> swipe(String filePath, int startX, int startY);

    Map<String, ?> flick(String el, int dx);

    Map<String, ?> dragCoordinates(int command, int methodToInvoke, int postScript, int rightRotateSize, int commandParameter);

    Map<String, ?> openDevice();

    Map<String, ?> setNetworkConditions(String networkSpeed);

    Map<String, ?> closeDevice();

    Map<String, ?> reboot(int index);

    int getDefaultClickDownTime();

    HashMap<String, ?> setDefaultClickDownTime(int repeat);

    Map<String, ?> clickCoordinate(int x, int y, int timeout);

    Map<String, ?> collectSupportData(String path, String scriptName, String json, String jsonToken, String exportOutPath, String exportData);

    /**
     * Extended form of the six-argument overload with two extra flags; both must be implemented.
     */
    Map<String, ?> collectSupportData(String path, String scriptName, String json, String jsonToken, String exportOutPath, String exportData, boolean isDebug, boolean isCapture);

    String getClientID();

    boolean ownsDeviceBySN(String deviceSerialNumber);

    boolean unbindDeviceBySN(String deviceSerialNumber);

    void bindDeviceBySN(String deviceSerialnumber);

    void postExecutionChecking(String deviceSerial);

    Map<String, ?> getDeviceProperty(String capabilityName);

    void setAppiumStMode();

    Map<String, ?> report(String stepName, boolean screenShot);

    void setCapabilities(Map<String, Object> capabilities);

    Map<String, ?> lockPreReservedDevice(int timeout);

    String createNewManagerTest();

    Map<String, ?> setReporter(String reportPath, String img, String total);

    Map<String, ?> elementGetProperty(String elementType, String elementValue, int timeout, String name);

    Map<String, Object> getInstalledApplications();

    /**
     * Unlike most commands, these return maps whose key type is left open, so callers cannot
     * assume String keys.
     */
    Map<?, Object> getBrowserTabIdList();

    Map<?, Object> getCurrentBrowserTabId();

    Map<String, ?> getVisualDump(String deviceSerial);

    Map<String, ?> setShowReport(boolean showReport);

    Map<String, ?> deviceAction(String deviceSerial);

    Map<?, Object> switchToBrowserTab(String tabId);

    Map<String, ?> setProperty(String key, String expectedValue);

    Map<String, Object> getCurrentApplicationName();

    Map<String, ?> getNetworkConnection(String deviceSerial);

    Map<String, Object> run(String deviceSerial);

    Map<String, ?> setLocation(String latitude, String longitude);

    Map<String, ?> shake();

    /**
     * Overload of the single-argument setNetworkConditions; the two forms take different
     * arguments.
     */
    Map<String, ?> setNetworkConditions(String networkProfile, int networkLatency);

    Map<String, ?> drag(String strDeviceSerial, String strElement, int x, int y, int speed);

    Map<String, ?> sleep(int timeInMillis);

    Map<String, ?> setProjectBaseDirectory(String projectPath);

    Map<String, ?> releaseClient();

    Map<String, ?> setDefaultTimeout(int timeout);

    Map<String, ?> setShowPassImageInReport(boolean showPassImage);

    Map<String, ?> startActivity(String packageName, String androidPackageName, String activity, String dataUri, String category, String action, String data, String extras, boolean waitForLaunch, long timeoutSec);

    Map<String, ?> setSpeed(String value);

    Map<String, ?> capture(String imageName);

    Map<String, ?> swipeWhileNotFound(String swipeDirection, int nextPageIdentifies, int getIdentifyGroupNext, String conditionId, String action, int width, int height, int okX, boolean okY);

    Map<String, ?> getNVProfiles();

    /**
     * The flag is a boxed Boolean, so null can reach implementations and must be handled there.
     */
    Map<String, ?> setNetworkConnection(String networkType, Boolean takeScreenshot);

    Map<String, ?> getProperty(String capabilityName);

    Map<String, ?> generateReport(boolean offline);

    /**
     * Six-argument overload of the four-argument click; both must be implemented.
     */
    Map<String, ?> click(String deviceSerial, String locator, int value, int locatorType, int timeWaitPeriod, int x);

    Map<String, ?> pinch(boolean enabled, int nextPageIdentifies, int getIdentifyGroupNext, int avg, boolean reverse);

    /**
     * Returns the cache entry itself, not a result map.
     */
    com.torlelin.image.agent.appium.cache.CacheEntry getById(String cacheKey);

    Map<String, ?> findElements(String elementId, String elementName, String searchMethod, String searchData);

    void setAppiumContextForAll(String[] uniqueLabels, com.torlelin.image.agent.appium.backend.locator.ElementContext context);

    Map<String, ?> touchDown(String locatorType, String locator, int time);

    Map<String, ?> touchDownCoordinate(int time, int timeout);

    Map<String, ?> touchMove(String locatorType, String locator, int time);

    Map<String, ?> touchMoveCoordinate(int time, int timeout);

    Map<String, ?> touchUp();
}
