/*
 * Serves one client's session: devices are reserved through DeviceManager, one of them is kept as
 * the current serial, and every action is routed to that device's Phone. Element strings become
 * xpath (a small CSS translator included) and are evaluated on the native or web dump while
 * holding the phone's lock; other zones are matched on a fresh screenshot by ImageIdentifier
 * against the project repository. Each action ends in done(), which drops the element cache,
 * pauses for the chosen speed and records a report step. The report file and the support zip are
 * built from those steps. A device must be locked or added before device calls, and repository
 * zones need setProjectBaseDirectory first.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.device.bridge.Phone;
import com.torlelin.device.ios.ExperideviceLibrary;
import com.torlelin.device.ios.IosDeviceUtils;
import com.torlelin.device.model.DeviceModel;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.ElementData;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.IdentifyResult;
import com.torlelin.image.ImageIdentifier;
import com.torlelin.image.QueryType;
import com.torlelin.image.UiHandler;
import com.torlelin.image.agent.appium.backend.config.CapabilityReader;
import com.torlelin.image.agent.appium.backend.locator.ElementContext;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.cache.ElementCache;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.imagestudio.exec.ExecutionDefinition;
import com.torlelin.imagestudio.exec.ExecutionOptions;
import com.torlelin.imagestudio.model.AppProperties;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.utils.ThreadUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What one client does with the devices it locked. Each public method is an XML-RPC call
 * ("agent.&lt;method&gt;") and the JSONWP commands reach it through ControllerProxy. Elements are
 * looked up in the current device's native dump (zone "NATIVE") or web view (zone "WEB") by element
 * strings (xpath=, css=, text=, partial_text=, &lt;attribute&gt;=); any other zone is a path of the
 * project's object repository, whose objects are identified on the screen by ImageIdentifier.
 * Actions answer {"status": true, ...}; failures throw InternalException.
 */
public class Controller implements ControllerInterface, UiHandler {
    private static Logger _log = Logger.getLogger(Controller.class);
    /**
     * Lookup wait in milliseconds outside Appium mode; initCommandParams puts it back after each
     * command, while setDefaultTimeout changes it only until then.
     */
    private static final long DEFAULT_TIMEOUT = 10000;
    /**
     * Pixels per second for drag without a speed, so a 100-pixel drag lasts 100 ms.
     */
    private static final int DEFAULT_DRAG_SPEED = 1000;
    /**
     * Milliseconds done() sleeps after every action; the keys are upper case because setSpeed
     * upper-cases its value before storing it.
     */
    private static final Map<String, Integer> SPEED_PAUSES = Map.of("FAST", 0, "NORMAL", 100, "SLOW", 500);
    /**
     * Groups, in match order: 1 a child combinator with its surrounding spaces (tried before plain
     * whitespace, so "a > b" is a child step), a bare whitespace run as descendant, 2 a tag or *,
     * 3 an id, 4 a class, 5 an attribute name with 6, 7 or 8 its single-quoted, double-quoted or
     * bare value.
     */
    private static final Pattern CSS_TOKEN = Pattern.compile("\\s*(>)\\s*|\\s+|([\\w-]+|\\*)|#([\\w-]+)|\\.([\\w-]+)"
            + "|\\[\\s*([\\w-]+)\\s*(?:=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\]\\s]*))\\s*)?\\]");
    /**
     * The reluctant name stops at the colon because \w never matches it: "setText:a:b" gives set,
     * Text and "a:b"; DOTALL lets the value span line breaks.
     */
    private static final Pattern NATIVE_CALL = Pattern.compile("(get|is|set)(\\w+?)(?::(.*))?", Pattern.DOTALL);

    /**
     * One report row; image stays null when no screenshot was taken or the screenshot failed.
     */
    private record Step(String message, boolean passed, long time, File image) {
    }

    /**
     * Owner id handed to reserve and release and compared with Device.getOwner; may be null, which
     * the constructor allows for.
     */
    private final String clientId;
    /**
     * Holds attribute values of cached xpath elements and the ids handed out by findElements;
     * every action and postExecutionChecking clears the values.
     */
    private final ElementCache elementCache = new ElementCache();
    /**
     * Maps paths between the client's view and this machine, in both directions, for app files,
     * projects and report output.
     */
    private final FileProxy fileProxy = new FileProxy();
    /**
     * Rewrites element strings before toXpath; setProperty("language.properties") loads its table.
     */
    private final LanguageTranslator translator = new LanguageTranslator();
    /** The devices this client holds: serial number -> the name the client knows it by. */
    private final Map<String, String> devices = new LinkedHashMap<>();
    /**
     * Every key given to setProperty, including the handled ones, so getProperty's default branch
     * can answer them.
     */
    private final Map<String, String> properties = new HashMap<>();
    /**
     * Report rows in call order; setReporter and createNewManagerTest clear them.
     */
    private final List<Step> steps = new ArrayList<>();
    /**
     * Volatile because device() reads it without the lock while the synchronized lock and release
     * methods change it.
     */
    private volatile String currentSerial;
    /**
     * Null until setProjectBaseDirectory; repository zones throw while it is null.
     */
    private ProjectModel project;
    /**
     * The JSONWP session's capabilities; createNewManagerTest reads the report options from them.
     */
    private Map<String, Object> capabilities;
    private String appTitle = "";
    /**
     * Once set, never cleared: initCommandParams keeps the default timeout at 0, so lookups check
     * once and do not wait.
     */
    private boolean appiumMode;
    /**
     * Passed to ImageIdentifier on each identification; settable through
     * setProperty("identification.async").
     */
    private boolean async;
    private boolean showReport = true;
    private boolean showPassImage;
    private long defaultTimeout = DEFAULT_TIMEOUT;
    /**
     * Zero means tapAt uses a plain tap; above zero it holds the touch that many milliseconds.
     */
    private int clickDownTime;
    /**
     * Milliseconds dragPath waits between touch down and the first move.
     */
    private int dragStartDelay;
    private String speed = "FAST";
    private String reportFormat = "html";
    /**
     * Parent of the per-test directories; relative settings are made absolute against the working
     * directory.
     */
    private File reportRoot;
    private String testName;
    /**
     * Appended to capture file names so captures with the same name do not overwrite each other;
     * it is never reset.
     */
    private int imageCount;

    public Controller(String clientId) {
        this.clientId = clientId;
        // A null client id still gives a usable report directory name.
        this.testName = clientId == null ? "test" : clientId;
        // Falls back to "reports" when the reports.dir property is absent.
        this.reportRoot = new File(AppProperties.getInstance().getProperty("reports.dir", "reports")).getAbsoluteFile();
    }

    @Override
    public synchronized Map<String, Object> lockDevice(String query) {
        // Devices are tried in DeviceManager's order and the first one that passes all three
        // checks is taken, so the same query can lock different devices as others come and go.
        for (Device device : DeviceManager.getInstance().getDevices()) {
            String owner = device.getOwner();
            try {
                // The owner check comes first so devices of other clients are skipped without
                // calling reserve; a device this client already holds may be locked again.
                if ((owner == null || owner.equals(clientId)) && device.matches(query) && device.reserve(clientId)) {
                    devices.put(device.getSerialNumber(), device.getName());
                    // A newly locked device always becomes the current one, unlike addDevice.
                    currentSerial = device.getSerialNumber();
                    return result("text", "Locked " + device.getDeviceInfo() + ", OS: " + device.getOs() + " " + device.getVersion());
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from matches or reserve becomes a failure map with
                // status false instead of an exception, the same shape as the no-match answer.
                return failure(e.getMessage());
            }
        }
        return failure("No free device matches the query " + query);
    }

    /** Waits up to timeoutMillis for any free device and locks it. */
    @Override
    public Map<String, Object> lockPreReservedDevice(int timeoutMillis) {
        // The empty query matches any device, and the loop tries at least once even with a zero
        // timeout; it polls every 500 ms and an interrupt ends it with the last failure map.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Map<String, Object> locked = lockDevice("");
            if (Boolean.TRUE.equals(locked.get("status")) || System.currentTimeMillis() >= end || Thread.currentThread().isInterrupted()) {
                return locked;
            }
            ThreadUtils.sleep(500);
        }
    }

    /** Adds an attached device to this client's devices under a name (its own name when blank). */
    @Override
    public synchronized Map<String, Object> addDevice(String serial, String name) {
        Device device = DeviceManager.getInstance().getDevice(serial);
        // Unlike lockDevice, failure here throws; reserve is asked even when the device is already
        // owned, so the outcome depends on reserve.
        if (device == null || !device.reserve(clientId)) {
            throw new InternalException(null, "Device " + serial + (device == null ? " is not attached" : " is held by another client"),
                    InternalException.USER_INPUT_ERROR);
        }
        // Adding the same serial again only renames it, because the map keys are serials.
        devices.put(serial, name == null || name.isEmpty() ? device.getName() : name);
        // The first device added becomes current; later ones leave the current choice alone.
        currentSerial = currentSerial == null ? serial : currentSerial;
        return result("text", devices.get(serial));
    }

    /** Makes one of this client's devices, by serial number or name, the one the calls act on. */
    @Override
    public synchronized Map<String, Object> setDevice(String device) {
        // serialOf throws when this client holds no device by that serial or name, leaving the
        // current device unchanged.
        String serial = serialOf(device);
        currentSerial = serial;
        return result("text", serial);
    }

    /** Releases one of this client's devices, by serial number or name (the current one when blank). */
    @Override
    public synchronized Map<String, Object> releaseDevice(String device, boolean releaseAgent, boolean removeFromList, boolean releaseFromCloud) {
        // A blank argument means the current device; the three flags are not read here.
        String serial = device == null || device.isEmpty() ? currentSerial : serialOf(device);
        if (serial == null || !releaseSerial(serial)) {
            throw new InternalException(null, "No device to release", InternalException.USER_INPUT_ERROR);
        }
        return result("text", serial);
    }

    @Override
    public synchronized Map<String, Object> releaseClient() {
        // The keys are copied because releaseSerial removes from devices while they are walked,
        // which would otherwise break the iteration.
        new ArrayList<>(devices.keySet()).forEach(this::releaseSerial);
        return result();
    }

    @Override
    public void releaseController() {
        // Releases every held device first, then drops all cached element values of this
        // controller.
        releaseClient();
        elementCache.invalidateCache();
    }

    @Override
    public synchronized List<String> getActiveDevicesSerialNumbers() {
        return new ArrayList<>(devices.keySet());
    }

    @Override
    public synchronized boolean ownsDeviceBySN(String serial) {
        return devices.containsKey(serial);
    }

    @Override
    public void bindDeviceBySN(String serial) {
        // Passing a blank name keeps the device's own name; failures throw as in addDevice.
        addDevice(serial, "");
    }

    @Override
    public synchronized boolean unbindDeviceBySN(String serial) {
        return releaseSerial(serial);
    }

    @Override
    public Map<String, Object> getConnectedDevices() {
        // Null type selects every attached device, not only those this client holds.
        return result("textArray", serials(null));
    }

    @Override
    public Map<String, Object> resetDeviceBridge() {
        return resetDeviceBridge(null);
    }

    /** Re-reads every attached device from the bridge; answers the serial numbers of those of the type. */
    @Override
    public Map<String, Object> resetDeviceBridge(String deviceType) {
        DeviceManager.getInstance().reset();
        // Cached element values came from the devices before the reset, so they are dropped with
        // it.
        elementCache.invalidateCache();
        return result("textArray", serials(deviceType));
    }

    /** The attached devices as XML: serial number, name, os, version, model and whether it is free. */
    @Override
    public Map<String, Object> getDevicesInformation() {
        StringBuilder xml = new StringBuilder("<devices>");
        for (Device device : DeviceManager.getInstance().getDevices()) {
            String owner = device.getOwner();
            // A null attribute such as a missing model is written as an empty value, because
            // escape turns null into "".
            xml.append("<device").append(xmlAttribute("serialnumber", device.getSerialNumber()))
                    .append(xmlAttribute("name", device.getName())).append(xmlAttribute("os", device.getOs()))
                    .append(xmlAttribute("version", device.getVersion())).append(xmlAttribute("model", device.getAttributes().get("model")))
                    .append(xmlAttribute("status", owner == null ? "available" : owner.equals(clientId) ? "reserved" : "in use")).append("/>");
        }
        return result("text", xml.append("</devices>").toString());
    }

    @Override
    public DeviceType getDeviceType() {
        // Throws through device() when no device is current or it was detached.
        return device().getDeviceType();
    }

    @Override
    public UiHandler getUiHandler() {
        return this;
    }

    @Override
    public String getClientID() {
        return clientId;
    }

    @Override
    public void setInRun(boolean running) {
        ControllerManager.getInstance().setRunning(clientId, running);
    }

    @Override
    public void setAppiumStMode() {
        appiumMode = true;
        // Zero makes find and findElements check the dump once without waiting.
        defaultTimeout = 0;
    }

    @Override
    public void setCapabilities(Map<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    /** Resets the per-command parameters (timeout, click down time, drag delay, speed) to their defaults. */
    @Override
    public void initCommandParams() {
        // Appium mode keeps its zero timeout across commands; every other parameter returns to its
        // default.
        defaultTimeout = appiumMode ? 0 : DEFAULT_TIMEOUT;
        clickDownTime = 0;
        dragStartDelay = 0;
        speed = "FAST";
    }

    /** Before a command: the client must hold an attached device. */
    @Override
    public void preExecutionChecking(String commandName) {
        // device() throws when nothing is current or the device was detached, so the log line is
        // the check itself.
        _log.debug(clientId + " runs " + commandName + " on " + device().getDeviceInfo());
    }

    /** After a command the screen may have changed: the cached element values no longer hold. */
    @Override
    public void postExecutionChecking(String commandName) {
        elementCache.invalidateCache();
    }

    @Override
    public Map<String, Object> openDevice() {
        // Unlock goes through withPhone, so an unknown key becomes an InternalException; the post
        // screen then needs a readable screenshot.
        withPhone(phone -> phone.pressKey("Unlock"));
        updatePostScreen();
        return result("text", currentSerial);
    }

    /** Turns the device's screen off. */
    @Override
    public Map<String, Object> closeDevice() {
        withPhone(phone -> {
            // Power is pressed only when the screen_on setting reads "true", so a screen that is
            // already off is left alone.
            if ("true".equals(phone.setting("screen_on"))) {
                phone.pressKey("Power");
            }
        });
        return result("text", currentSerial);
    }

    /** Restarts the device and waits up to timeoutMillis for it to be attached again. */
    @Override
    public Map<String, Object> reboot(int timeoutMillis) {
        // The serial is read before the reboot because device() throws while the device is away;
        // waitUntil then polls DeviceManager every 100 ms for it.
        String serial = device().getSerialNumber();
        phone().reboot();
        if (!waitUntil(() -> DeviceManager.getInstance().getDevice(serial) != null, timeoutMillis)) {
            throw new InternalException(null, "Device " + serial + " did not come back", InternalException.DEVICE_INTERACTION);
        }
        return done("Reboot");
    }

    @Override
    public Map<String, Object> click(String zone, String element, int index, int clickCount) {
        // Example: bounds (100, 200, 50, 20) give the centre (125, 210); clickCount 0 taps nothing
        // but still records a step.
        Point point = center(target(zone, element, index));
        tapAt(point.x, point.y, clickCount);
        return done("Click " + element);
    }

    /** Clicks at (x, y) from the element's top left corner. */
    @Override
    public Map<String, Object> click(String zone, String element, int index, int clickCount, int x, int y) {
        Rectangle bounds = target(zone, element, index);
        // Offsets are not checked against the bounds: bounds at (100, 200) with x 5 and y 5 tap
        // (105, 205), and larger offsets tap outside the element.
        tapAt(bounds.x + x, bounds.y + y, clickCount);
        return done("Click " + element + " at " + x + "," + y);
    }

    @Override
    public Map<String, Object> clickCoordinate(int x, int y, int clickCount) {
        tapAt(x, y, clickCount);
        return done("Click at " + x + "," + y);
    }

    @Override
    public Map<String, Object> elementGetText(String zone, String element, int index) {
        // attributesOf may answer from the cache; an element without a text attribute answers "".
        return result("text", attributesOf(zone, element, index).getOrDefault("text", ""));
    }

    @Override
    public Map<String, Object> elementGetProperty(String zone, String element, int index, String property) {
        String value = attributesOf(zone, element, index).get(property);
        // Only a missing attribute throws; an attribute present with an empty value is answered as
        // "".
        if (value == null) {
            throw new InternalException(null, "Element " + element + " has no property " + property, InternalException.USER_INPUT_ERROR);
        }
        return result("text", value);
    }

    @Override
    public Map<String, Object> elementSetProperty(String zone, String element, int index, String property, String value) {
        // In a repository zone find yields the identified element, which throws when the object
        // was matched by its image alone.
        Element node = find(zone, element, index, defaultTimeout, null);
        // The same phone lock guards dump reads in select, getVisualDump and collectSupportData,
        // so none of them sees the attribute change halfway.
        synchronized (phone()) {
            node.setAttribute(property, value);
        }
        // done() also clears the cache, so a later elementGetProperty reads the element again.
        HashMap<String, Object> done = done("Set " + property + " of " + element);
        done.put("text", value);
        return done;
    }

    /** Replaces the element's text: taps it, clears it and types the text ("" only clears). */
    @Override
    public Map<String, Object> elementSendText(String zone, String element, int index, String text) {
        Point point = center(target(zone, element, index));
        Phone phone = phone();
        // A plain tap, not tapAt, so the click down time and click count never apply here.
        phone.tap(point.x, point.y);
        phone.typeText("{CLEAR}" + text);
        return done("Set text of " + element);
    }

    /** A getter ("getText", "isEnabled") or setter ("setText:value") of the element's attributes. */
    @Override
    public Map<String, Object> runNativeAPICall(String zone, String element, int index, String call) {
        // Example: "setText:Hello" sets attribute text to "Hello"; "isEnabled" reads attribute
        // enabled; "set" with no colon sets an empty string; any other prefix throws.
        Matcher m = NATIVE_CALL.matcher(call.trim());
        if (!m.matches()) {
            throw new InternalException(null, "Unsupported native call " + call, InternalException.USER_INPUT_ERROR);
        }
        // Only the first letter is lowered: "getContentDesc" reads contentDesc.
        String attribute = Character.toLowerCase(m.group(2).charAt(0)) + m.group(2).substring(1);
        return "set".equals(m.group(1)) ? elementSetProperty(zone, element, index, attribute, Objects.toString(m.group(3), ""))
                : elementGetProperty(zone, element, index, attribute);
    }

    /** Scrolls the element's list until the element is in view, then clicks it when asked. */
    @Override
    public Map<String, Object> elementListSelect(String zone, String element, int index, boolean click) {
        // Climbs the ancestors to the nearest one marked scrollable; reaching the document, which
        // is not an Element, ends the climb with null and no swipe.
        Element node = find(zone, element, index, defaultTimeout, null);
        Element list = node;
        while (list != null && !"true".equals(list.getAttribute("scrollable"))) {
            list = list.getParentNode() instanceof Element ? (Element) list.getParentNode() : null;
        }
        // At most three swipes from the list centre away from the element: a list centre of (500,
        // 800) and an element at (500, 1400) swipe to (500, 200), moving the content up.
        for (int round = 0; list != null && round < 3 && !boundsOf(list).contains(center(boundsOf(node))); round++) {
            Point from = center(boundsOf(list));
            Point to = center(boundsOf(node));
            phone().swipe(from.x, from.y, 2 * from.x - to.x, 2 * from.y - to.y, 300);
        }
        // The onScreen attribute of the node found at the start decides whether the element counts
        // as reachable.
        if (!"true".equals(node.getAttribute("onScreen"))) {
            throw new InternalException(null, element + " cannot be scrolled into view", InternalException.DEVICE_INTERACTION);
        }
        if (click) {
            Point point = center(boundsOf(node));
            tapAt(point.x, point.y, 1);
        }
        return done("Select " + element);
    }

    /** Registers every match of the locator (under the parent xpath) in the element cache; answers their ids. */
    @Override
    public Map<String, Object> findElements(String zone, String parentXpath, String locatorName, String value) {
        // CacheEntry.qualifyXpath puts the locator's xpath under the parent xpath; the locator
        // goes through the same element-string rules as any other lookup.
        String xpath = CacheEntry.qualifyXpath(parentXpath, toXpath(locatorName + "=" + value));
        // Waits for one match at most; no match after the timeout answers an empty id list with
        // text "0" rather than throwing.
        List<Element> found = waitForMatches(zone, xpath, null, 1, defaultTimeout);
        String[] ids = new String[found.size()];
        for (int i = 0; i < ids.length; i++) {
            // Each entry keeps the match's position from 1, as XPath positions count, and a copy
            // of its attributes at this moment.
            ids[i] = elementCache.addEntry(zone, CacheEntry.indexXpath(xpath, i + 1), new ElementData(attributes(found.get(i))));
        }
        return result("ids", ids, "text", String.valueOf(ids.length));
    }

    @Override
    public CacheEntry getById(String id) {
        return elementCache.getById(id);
    }

    @Override
    public void setAppiumContextForAll(String[] ids, ElementContext context) {
        elementCache.updateDrivers(ids, context);
    }

    /** Waits up to timeoutSecs for the element of a NATIVE or WEB zone (within rec when given); answers its position as "pos". */
    @Override
    public Map<String, Object> waitForElementToAppear(String zone, String element, int index, int timeoutSecs, Rectangle rec,
            QueryType queryType, boolean forImage, String context, boolean force, boolean only, Rectangle zoomRec) {
        // The long factor keeps seconds-to-milliseconds in long arithmetic, so large timeouts do
        // not overflow int; the remaining parameters are not read.
        Element node = find(zone, element, index, timeoutSecs * 1000L, rec);
        return result("found", true, "pos", new ElementPosition(boundsOf(node), node));
    }

    /** The number of elements of a NATIVE or WEB zone that match now (within rec when given), or of a repository object's matches. */
    public int getElementCountInt(String zone, String element, Rectangle rec) {
        if (!isTreeZone(zone)) {
            // Identifies index 0, 1, 2 and so on, each on a fresh screenshot, until one has no
            // match; the count is how many succeeded in a row.
            int count = 0;
            while (identification(zone, element, count, rec).getMatch() != null) {
                count++;
            }
            return count;
        }
        // Tree zones are counted once, without waiting.
        return select(zone, toXpath(element), rec).size();
    }

    /** The zone's element tree as XML text. */
    @Override
    public Map<String, Object> getVisualDump(String zone) {
        Phone phone = phone();
        synchronized (phone) {
            // Serialised while holding the phone's lock so the dump is not changed during the
            // write.
            return result("text", xmlText(document(phone, zone)));
        }
    }

    /** Swipes the finger in the direction (Up, Down, Left, Right) over offset pixels through the screen center. */
    @Override
    public Map<String, Object> swipe(String direction, int offset, int durationMs) {
        swipeScreen(direction, offset, durationMs);
        return done("Swipe " + direction);
    }

    @Override
    public Map<String, Object> flick(String direction, int offset) {
        // A flick is a swipe fixed at 100 ms.
        swipeScreen(direction, offset, 100);
        return done("Flick " + direction);
    }

    /** Swipes until the element's centre is on the screen (at most maxRounds swipes), then clicks it when asked. */
    @Override
    public Map<String, Object> swipeWhileNotFound(String direction, int offset, int durationMs, String zone, String element,
            int index, int delayMs, int maxRounds, boolean click) {
        // The check comes before the first swipe, so round 0 means the element was already shown;
        // maxRounds 3 allows four checks and three swipes, and maxRounds 0 only checks.
        for (int round = 0; ; round++) {
            Rectangle shown = shownBounds(zone, element, index);
            if (shown != null) {
                if (click) {
                    Point point = center(shown);
                    tapAt(point.x, point.y, 1);
                }
                return done("Swipe " + direction + " to " + element + " (" + round + " swipes)");
            }
            if (round >= maxRounds) {
                throw new InternalException(null, element + " was not found after " + maxRounds + " swipes", InternalException.DEVICE_INTERACTION);
            }
            swipeScreen(direction, offset, durationMs);
            // The delay lets the screen settle before the next check.
            ThreadUtils.sleep(delayMs);
        }
    }

    @Override
    public Map<String, Object> drag(String zone, String element, int index, int dx, int dy) {
        // Uses the default speed of 1000 pixels per second.
        return drag(zone, element, index, dx, dy, DEFAULT_DRAG_SPEED);
    }

    /** Drags the element's center by (dx, dy) at speed pixels per second. */
    @Override
    public Map<String, Object> drag(String zone, String element, int index, int dx, int dy, int speed) {
        Point from = center(target(zone, element, index));
        // Example: dx 300 and dy 400 cover 500 pixels, so at speed 1000 the drag takes 500 ms; a
        // speed below 1 counts as 1.
        dragPath(from.x, from.y, from.x + dx, from.y + dy, (int) (Math.hypot(dx, dy) * 1000 / Math.max(1, speed)));
        return done("Drag " + element + " by " + dx + "," + dy);
    }

    /** Drags an element onto another element of the same zone at speed pixels per second. */
    @Override
    public Map<String, Object> dragDrop(String zone, String element, int index, String targetElement, int targetIndex, int speed) {
        Point from = center(target(zone, element, index));
        // Both ends are resolved before touching the screen, so a missing target fails before the
        // drag starts.
        Point to = center(target(zone, targetElement, targetIndex));
        dragPath(from.x, from.y, to.x, to.y, (int) (from.distance(to) * 1000 / Math.max(1, speed)));
        return done("Drag " + element + " to " + targetElement);
    }

    @Override
    public Map<String, Object> dragCoordinates(int x1, int y1, int x2, int y2, int durationMs) {
        dragPath(x1, y1, x2, y2, durationMs);
        return done("Drag from " + x1 + "," + y1 + " to " + x2 + "," + y2);
    }

    @Override
    public int getDragStartDelay() {
        return dragStartDelay;
    }

    @Override
    public HashMap<String, Object> setDragStartDelay(int delay) {
        // Kept until the next initCommandParams, which resets it to 0.
        dragStartDelay = delay;
        return result();
    }

    @Override
    public Map<String, Object> pinch(boolean inward, int x, int y, int distance) {
        return pinch(inward, x, y, distance, false);
    }

    /**
     * Two fingers around (x, y), on a vertical line (or a horizontal one), as far apart as the screen allows;
     * inward, they move together (the view zooms out), else apart (it zooms in).
     */
    @Override
    public Map<String, Object> pinch(boolean inward, int x, int y, int distance, boolean horizontal) {
        Dimension size = phone().screenSize();
        // Room is the distance to the nearest screen edge along the chosen axis: height 1920 with
        // y 300 gives 300, so a distance of 500 shrinks to 300; a point off the screen gives 0.
        int room = horizontal ? Math.min(x, size.width - x) : Math.min(y, size.height - y);
        phone().pinch(inward, x, y, Math.min(Math.abs(distance), Math.max(room, 0)));
        return done("Pinch " + (inward ? "in" : "out") + " at " + x + "," + y);
    }

    @Override
    public Map<String, Object> touchDown(String zone, String element, int index) {
        Point point = center(target(zone, element, index));
        return touchDownCoordinate(point.x, point.y);
    }

    @Override
    public Map<String, Object> touchDownCoordinate(int x, int y) {
        // Not routed through withPhone, so the phone's exceptions reach the caller unchanged.
        phone().touchDown(x, y);
        return done("Touch down at " + x + "," + y);
    }

    @Override
    public Map<String, Object> touchMove(String zone, String element, int index) {
        Point point = center(target(zone, element, index));
        return touchMoveCoordinate(point.x, point.y);
    }

    @Override
    public Map<String, Object> touchMoveCoordinate(int x, int y) {
        withPhone(phone -> phone.touchMove(x, y));
        return done("Touch move to " + x + "," + y);
    }

    @Override
    public Map<String, Object> touchUp() {
        withPhone(Phone::touchUp);
        return done("Touch up");
    }

    @Override
    public int getDefaultClickDownTime() {
        return clickDownTime;
    }

    /** How long a click holds the touch down; a negative time restores the plain tap. */
    @Override
    public HashMap<String, Object> setDefaultClickDownTime(int millis) {
        // Negative values are stored as 0, which tapAt treats as a plain tap.
        clickDownTime = Math.max(millis, 0);
        return result();
    }

    @Override
    public Map<String, Object> setSpeed(String value) {
        // Case-insensitive: "slow" is stored as "SLOW" so done() finds it in SPEED_PAUSES.
        if (!SPEED_PAUSES.containsKey(value.toUpperCase())) {
            throw new InternalException(null, "Unknown speed " + value + " (FAST, NORMAL or SLOW)", InternalException.USER_INPUT_ERROR);
        }
        speed = value.toUpperCase();
        return result();
    }

    @Override
    public Map<String, Object> setDefaultTimeout(int millis) {
        // Stays in force only until the next initCommandParams.
        defaultTimeout = millis;
        return result();
    }

    @Override
    public Map<String, Object> sendText(String text) {
        // Types into whatever has focus, with no clearing, unlike elementSendText.
        phone().typeText(text);
        return done("Type " + text);
    }

    @Override
    public Map<String, Object> closeKeyboard() {
        phone().hideKeyboard();
        return done("Close keyboard");
    }

    /** Presses a key of the device: Home, Back, Power, Unlock, Landscape, Portrait, ... */
    @Override
    public Map<String, Object> deviceAction(String action) {
        withPhone(phone -> phone.pressKey(action));
        return done("Device action " + action);
    }

    @Override
    public Map<String, Object> shake() {
        phone().shake();
        return done("Shake");
    }

    @Override
    public Map<String, Object> sleep(int millis) {
        // Sleeps without a report step or cache clearing.
        ThreadUtils.sleep(millis);
        return result();
    }

    /** Runs a shell command on the device ("adb shell" optional, "adb push local remote" copies a file). */
    @Override
    public Map<String, Object> run(String command) {
        return result("text", phone().shell(command));
    }

    @Override
    public Map<String, Object> setLocation(String latitude, String longitude) {
        // The parsing happens inside withPhone, so a malformed number, a NumberFormatException and
        // thus an IllegalArgumentException, becomes an InternalException.
        withPhone(phone -> phone.setLocation(Double.parseDouble(latitude), Double.parseDouble(longitude)));
        return done("Set location " + latitude + "," + longitude);
    }

    /** Whether the network switch (airplane_mode, wifi, mobile_data) is on, as "true"/"false". */
    @Override
    public Map<String, Object> getNetworkConnection(String switchName) {
        // A missing setting or any value other than "true" reads as "false".
        return result("text", String.valueOf("true".equals(phone().setting(switchName))));
    }

    @Override
    public Map<String, Object> setNetworkConnection(String switchName, Boolean on) {
        // A null switch value is stored as "false".
        phone().setSetting(switchName, String.valueOf(Boolean.TRUE.equals(on)));
        return done("Set " + switchName + " " + Boolean.TRUE.equals(on));
    }

    @Override
    public Map<String, Object> getNVProfiles() {
        return result("textArray", nvProfiles());
    }

    @Override
    public Map<String, Object> setNetworkConditions(String profile) {
        return setNetworkConditions(profile, 0);
    }

    /** Applies a network virtualization profile of the cloud server with an extra latency; "" clears it. */
    @Override
    public Map<String, Object> setNetworkConditions(String profile, int latencyMillis) {
        // An empty profile skips the lookup, so clearing works without asking the cloud server for
        // profiles.
        if (!profile.isEmpty() && !Arrays.asList(nvProfiles()).contains(profile)) {
            throw new InternalException(null, "Unknown network profile " + profile, InternalException.USER_INPUT_ERROR);
        }
        Phone phone = phone();
        phone.setSetting("nv_profile", profile);
        // Clearing also resets the latency to 0, whatever latency was passed.
        phone.setSetting("nv_latency", String.valueOf(profile.isEmpty() ? 0 : latencyMillis));
        return done(profile.isEmpty() ? "Clear network conditions" : "Network conditions " + profile);
    }

    @Override
    public Map<String, Object> clearDeviceLog() {
        phone().clearLog();
        return result();
    }

    @Override
    public Map<String, Object> getDeviceLog() {
        return result("text", String.join("\n", phone().log()));
    }

    /** Installs an app file; a reinstall keeps the app's data only when keepData. */
    @Override
    public Map<String, Object> install(String path, boolean instrument, boolean keepData) {
        // The client path is mapped to this machine first; a missing file throws before the device
        // is touched.
        File file = new File(fileProxy.toLocalPath(path));
        if (!file.isFile()) {
            throw new InternalException(null, "No app file " + path, InternalException.USER_INPUT_ERROR);
        }
        String[] app = onPhone(phone -> {
            // The app list is read before installing to tell a reinstall from a first install;
            // install answers the package and main activity.
            Map<String, String> before = phone.installedApps();
            String[] packageAndActivity = phone.install(file);
            if (!keepData && before.containsKey(packageAndActivity[0])) {
                phone.clearData(packageAndActivity[0]);
            }
            return packageAndActivity;
        });
        // The instrument flag only changes the step text.
        HashMap<String, Object> done = done("Install " + path + (instrument ? " (instrumented)" : ""));
        done.put("Package", app[0]);
        done.put("Main Activity", app[1]);
        done.put("text", app[0]);
        return done;
    }

    @Override
    public Map<String, Object> uninstall(String app) {
        // packageOf maps a URL to the device's browser package and "package/activity" to its
        // package.
        withPhone(phone -> phone.uninstall(packageOf(app)));
        return done("Uninstall " + app);
    }

    /** Starts an app ("package", "package/activity", or a URL to open in the browser). */
    @Override
    public Map<String, Object> launch(String app, boolean instrument, boolean stopIfRunning) {
        // For a URL the package is the browser's, so stopIfRunning closes the browser before the
        // page opens.
        String pkg = packageOf(app);
        withPhone(phone -> {
            if (stopIfRunning) {
                phone.close(pkg);
            }
            if (app.contains("://")) {
                phone.openUrl(app);
            } else {
                // "pkg/act" launches activity act; a bare package passes a null activity.
                phone.launch(pkg, app.contains("/") ? app.substring(app.indexOf('/') + 1) : null);
            }
        });
        return done("Launch " + app + (instrument ? " (instrumented)" : ""));
    }

    @Override
    public Map<String, Object> applicationClose(String app) {
        withPhone(phone -> phone.close(packageOf(app)));
        return done("Close " + app);
    }

    @Override
    public Map<String, Object> applicationClearData(String app) {
        withPhone(phone -> phone.clearData(packageOf(app)));
        return done("Clear data of " + app);
    }

    @Override
    public Map<String, Object> getInstalledApplications() {
        return result("textArray", phone().installedApps().keySet().toArray(new String[0]));
    }

    @Override
    public Map<String, Object> getCurrentApplicationName() {
        Phone phone = phone();
        // Package and current activity are read in separate calls, so they can disagree if the
        // foreground changes between them.
        return result("text", phone.foregroundPackage(), "Package", phone.foregroundPackage(), "Current Activity", phone.foregroundActivity());
    }

    /** Starts an activity and waits up to timeoutMillis for the awaited package/activity to come to the front. */
    @Override
    public Map<String, Object> startActivity(String appPackage, String appActivity, String waitPackage, String waitActivity,
            String intentAction, String intentCategory, String intentFlags, String intentArguments, boolean stopApp, long timeoutMillis) {
        // The Phone is taken once so the wait condition polls the same device the launch used.
        Phone phone = phone();
        withPhone(p -> {
            if (stopApp) {
                p.close(appPackage);
            }
            p.launch(appPackage, appActivity);
        });
        // No awaited package means the launched one; no awaited activity accepts any activity of
        // that package.
        String expected = waitPackage == null ? appPackage : waitPackage;
        if (!waitUntil(() -> expected.equals(phone.foregroundPackage())
                && (waitActivity == null || waitActivity.equals(phone.foregroundActivity())), timeoutMillis)) {
            throw new InternalException(null, expected + " did not come to the front", InternalException.DEVICE_INTERACTION);
        }
        // The non-null intent parts, joined with spaces, appear only in the step text.
        String intent = Stream.of(intentAction, intentCategory, intentFlags, intentArguments).filter(Objects::nonNull)
                .collect(Collectors.joining(" "));
        return done("Start activity " + appPackage + "/" + phone.foregroundActivity() + (intent.isEmpty() ? "" : " with " + intent));
    }

    @Override
    public Map<String, Object> hybridRunJavascript(String elementXpath, int index, String script) {
        // Escaping keeps quotes in the xpath from ending the script's string literal; with no
        // xpath the script runs without the element prefix.
        String element = elementXpath == null || elementXpath.isEmpty() ? "" : "var element = document.evaluate('"
                + StringEscapeUtils.escapeEcmaScript(elementXpath) + "', document, null, 5, null).snapshotItem(" + index + ");";
        Object value = onPhone(phone -> phone.runScript(element + script));
        // A null script result answers "".
        return result("text", value == null ? "" : String.valueOf(value));
    }

    @Override
    public Map<String, Object> getBrowserTabIdList() {
        return result("textArray", phone().tabs().toArray(new String[0]));
    }

    @Override
    public Map<String, Object> getCurrentBrowserTabId() {
        // No current tab answers "".
        return result("text", Objects.toString(phone().currentTab(), ""));
    }

    @Override
    public Map<String, Object> switchToBrowserTab(String tabId) {
        withPhone(phone -> phone.switchTab(tabId));
        return done("Switch to browser tab " + tabId);
    }

    @Override
    public Map<String, Object> setProperty(String key, String value) {
        switch (key) {
            case "location.service.gps":
            case "location.service.network":
                // Edits the comma list of allowed providers: with "gps,network" allowed, setting
                // location.service.network to false leaves "gps"; the ordered set keeps the order
                // and drops duplicates.
                Set<String> providers = locationProviders();
                if (Boolean.parseBoolean(value)) {
                    providers.add(key.substring("location.service.".length()));
                } else {
                    providers.remove(key.substring("location.service.".length()));
                }
                phone().setSetting("location_providers_allowed", String.join(",", providers));
                break;
            case "language.properties":
                // The value is a client path, mapped to this machine before loading.
                translator.loadPropertiesFile(fileProxy.toLocalPath(value));
                break;
            case "identification.async":
                async = Boolean.parseBoolean(value);
                break;
            default:
        }
        // Stored for every key, handled or not, so getProperty can answer any key set earlier.
        properties.put(key, value);
        return result();
    }

    @Override
    public Map<String, Object> getProperty(String key) {
        String value = switch (key) {
            // Only the setting "landscape" reads as Landscape; anything else, a missing value
            // included, reads as Portrait.
            case "orientation" -> "landscape".equals(phone().setting("orientation")) ? "Landscape" : "Portrait";
            case "location.service.gps", "location.service.network" ->
                    String.valueOf(locationProviders().contains(key.substring("location.service.".length())));
            case "identification.async" -> String.valueOf(async);
            // Unknown keys never set answer null, which throws below.
            default -> properties.get(key);
        };
        if (value == null) {
            throw new InternalException(null, "Unknown property " + key, InternalException.USER_INPUT_ERROR);
        }
        return result("text", value);
    }

    /** A device attribute: device.version, device.name, device.os, device.serial, device.model, device.time, ... */
    @Override
    public Map<String, Object> getDeviceProperty(String key) {
        Device device = device();
        // The prefix is optional: "device.model" and "model" both read attribute model; os, serial
        // and time have their own sources.
        String name = key.startsWith("device.") ? key.substring("device.".length()) : key;
        String value = switch (name) {
            case "os" -> device.getOs();
            case "serial" -> device.getSerialNumber();
            case "time" -> device.getPhone().time();
            default -> device.getAttributes().get(name);
        };
        if (value == null) {
            throw new InternalException(null, "Unknown device property " + key, InternalException.USER_INPUT_ERROR);
        }
        return result("text", value);
    }

    @Override
    public Map<String, Object> setApplicationTitle(String title) {
        // The title appears in the report heading.
        appTitle = title;
        return result("text", title);
    }

    @Override
    public String getAppTitle() {
        return appTitle;
    }

    /** Loads the project whose object repository serves the zones other than NATIVE and WEB. */
    @Override
    public Map<String, Object> setProjectBaseDirectory(String path) {
        // A new ProjectModel is built on each call, so the last directory set wins.
        project = new ProjectModel(new File(fileProxy.toLocalPath(path)));
        return result("text", path);
    }

    @Override
    public String convertClientPathToLocalPath(String path) {
        return fileProxy.toLocalPath(path);
    }

    /**
     * Starts a report in directory/testName (format "xml" or "html"). A directory this machine cannot
     * take as it is (relative, or another system's path) is kept under the reports directory.
     */
    @Override
    public Map<String, Object> setReporter(String format, String directory, String testName) {
        // Any format but "xml" produces HTML in generateReport and reportFile.
        reportFormat = format == null ? "html" : format.toLowerCase();
        if (directory == null || directory.isEmpty()) {
            reportRoot = new File(AppProperties.getInstance().getProperty("reports.dir", "reports")).getAbsoluteFile();
        } else {
            // An absolute path is used as given; a relative one or another system's path goes
            // under reports.dir with its separators flattened: "run 1/a" becomes "run_1_a".
            reportRoot = new File(directory).isAbsolute() ? new File(directory)
                    : new File(AppProperties.getInstance().getProperty("reports.dir", "reports"), safeName(directory)).getAbsoluteFile();
            // Registers the client's directory against the local one in fileProxy, so report paths
            // map back to the client.
            fileProxy.map(directory, reportRoot);
        }
        this.testName = testName == null || testName.isEmpty() ? "test" : testName;
        // Clears the steps but not imageCount, so capture names keep counting up across tests.
        steps.clear();
        // testDirectory creates the directory as a side effect.
        return result("text", fileProxy.toClientPath(testDirectory()));
    }

    /** Starts a new test (a JSONWP session takes its report options) and answers the URL of its report. */
    @Override
    public String createNewManagerTest() {
        if (capabilities != null) {
            var options = CapabilityReader.getReportOptions(capabilities);
            // A session without report options answers null and leaves the reporter and steps as
            // they were.
            if (options.isEmpty()) {
                return null;
            }
            setReporter(options.get().format, options.get().directory, options.get().testName);
        }
        steps.clear();
        // The URL points where the report will be written; the file exists only after
        // generateReport.
        return reportFile().toURI().toString();
    }

    @Override
    public void aboutToExecute(String reportPath, ExecutionOptions options, List<ExecutionDefinition> definitions) {
        // The report path becomes the directory while the format and test name stay.
        setReporter(reportFormat, reportPath, testName);
    }

    @Override
    public Map<String, Object> setShowReport(boolean showReport) {
        this.showReport = showReport;
        return result();
    }

    @Override
    public Map<String, Object> setShowPassImageInReport(boolean showPassImage) {
        this.showPassImage = showPassImage;
        return result();
    }

    /** Adds a step to the report, with a screenshot when it failed or pass images are on. */
    @Override
    public Map<String, Object> report(String message, boolean passed) {
        // With reports off the message is dropped entirely, not kept for later.
        if (showReport) {
            addStep(message, passed);
        }
        return result();
    }

    /** Saves the current screen in the report directory; "outFile" is its path as the client knows it. */
    @Override
    public Map<String, Object> capture(String name) {
        // Example: the second capture named "home screen" is saved as home_screen_2.png when one
        // capture came before it.
        File file = new File(testDirectory(), safeName(name) + "_" + (++imageCount) + ".png");
        saveImage(null, new ScreenCapture(screenImage()), null, file.getPath(), true);
        if (showReport) {
            // Recorded as passed with its own image, without the extra screenshot addStep would
            // take.
            steps.add(new Step(name, true, System.currentTimeMillis(), file));
        }
        return result("outFile", fileProxy.toClientPath(file), "text", file.getName());
    }

    /** Saves the current screen as post-screen.png of the test: the screen after the last command. */
    @Override
    public void updatePostScreen() {
        // Always overwritten, so the file shows the screen after the latest call.
        saveImage(null, new ScreenCapture(screenImage()), null, new File(testDirectory(), "post-screen.png").getPath(), true);
    }

    /** Writes the picture to filePath (PNG, or JPEG for .jpg); an existing file is kept unless forceSave. */
    @Override
    public File saveImage(DeviceModel deviceModel, ScreenCapture screenCapture, Map<String, Object> extInfo, String filePath, boolean forceSave) {
        File file = new File(filePath);
        // Without forceSave an existing file is answered unchanged and the capture is discarded.
        if (file.exists() && !forceSave) {
            return file;
        }
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            // Only .jpg or .jpeg (any case) gives JPEG; any other name is written as PNG.
            // ImageIO.write answers false when it has no writer, which is treated as an I/O
            // failure.
            if (!ImageIO.write(screenCapture.getImage(), filePath.toLowerCase().matches(".*\\.jpe?g") ? "jpg" : "png", file)) {
                throw new IOException("no image writer");
            }
        } catch (IOException e) {
            throw new InternalException(e, "Cannot save the image " + filePath, InternalException.INTERNAL_ERROR);
        }
        return file;
    }

    /** Writes the report of the steps so far; offline embeds the images in the file. Answers its path. */
    @Override
    public Map<String, Object> generateReport(boolean offline) {
        boolean xml = "xml".equals(reportFormat);
        StringBuilder out = new StringBuilder();
        // The device label is "name (serial)", or empty when no device is current.
        String device = currentSerial == null ? "" : devices.get(currentSerial) + " (" + currentSerial + ")";
        out.append(xml ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report" + xmlAttribute("test", testName)
                + xmlAttribute("title", appTitle) + xmlAttribute("device", device) + ">\n"
                : "<html><head><meta charset=\"UTF-8\"><title>" + escape(testName) + "</title></head><body><h1>" + escape(testName)
                + " " + escape(appTitle) + "</h1><p>" + escape(device) + "</p>\n<table border=\"1\"><tr><th>#</th><th>Step</th>"
                + "<th>Status</th><th>Time</th><th>Image</th></tr>\n");
        // Times show the hour only, in the default time zone, without the date.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        for (int i = 0; i < steps.size(); i++) {
            Step step = steps.get(i);
            // Offline embeds the image as a data URI; otherwise the bare file name works because
            // step images and the report file share the test directory.
            String image = step.image() == null ? "" : offline ? imageData(step.image()) : step.image().getName();
            String status = step.passed() ? "Passed" : "Failed";
            out.append(xml ? "  <step" + xmlAttribute("index", String.valueOf(i + 1)) + xmlAttribute("status", status)
                    + xmlAttribute("time", time.format(new Date(step.time()))) + xmlAttribute("image", image) + ">"
                    + escape(step.message()) + "</step>\n"
                    : "<tr><td>" + (i + 1) + "</td><td>" + escape(step.message()) + "</td><td>" + status + "</td><td>"
                    + time.format(new Date(step.time())) + "</td><td>" + (image.isEmpty() ? "" : "<img width=\"180\" src=\""
                    + escape(image) + "\"/>") + "</td></tr>\n");
        }
        out.append(xml ? "</report>\n" : "</table></body></html>\n");
        File file = reportFile();
        try {
            // Called for its mkdirs side effect so the write does not fail on a missing directory.
            testDirectory();
            Files.writeString(file.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new InternalException(e, "Cannot write the report " + file, InternalException.INTERNAL_ERROR);
        }
        // Answered in the client's view of the path.
        return result("text", fileProxy.toClientPath(file));
    }

    @Override
    public Map<String, Object> collectSupportData(String path, String application, String device, String scenario,
            String expected, String actual) {
        return collectSupportData(path, application, device, scenario, expected, actual, false, true);
    }

    /**
     * Writes a zip file for support: the device's attributes and log, the report steps, the notes
     * given, and the element trees (withDumps) and the screen (withScreen).
     */
    @Override
    public Map<String, Object> collectSupportData(String path, String application, String device, String scenario,
            String expected, String actual, boolean withDumps, boolean withScreen) {
        File file = new File(fileProxy.toLocalPath(path));
        Phone phone = phone();
        // Parent directories are made before the stream opens, as FileOutputStream does not create
        // them.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries are written in a fixed order; the try-with-resources closes the zip even
            // when a later entry fails.
            zipEntry(zip, "device.properties", phone.attributes().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8));
            zipEntry(zip, "device.log", String.join("\n", phone.log()).getBytes(StandardCharsets.UTF_8));
            zipEntry(zip, "steps.txt", steps.stream().map(s -> (s.passed() ? "Passed " : "Failed ") + s.message())
                    .collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8));
            zipEntry(zip, "notes.txt", Stream.of(application, device, scenario, expected, actual).filter(Objects::nonNull)
                    .collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8));
            if (withDumps) {
                // Both dumps are read while holding the phone's lock; a missing web page gives an
                // empty web.xml.
                synchronized (phone) {
                    zipEntry(zip, "native.xml", xmlText(phone.nativeDump()).getBytes(StandardCharsets.UTF_8));
                    zipEntry(zip, "web.xml", (phone.webDump() == null ? "" : xmlText(phone.webDump())).getBytes(StandardCharsets.UTF_8));
                }
            }
            if (withScreen) {
                // The screenshot is encoded in memory and stored as one entry.
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(screenImage(), "png", png);
                zipEntry(zip, "screen.png", png.toByteArray());
            }
        } catch (IOException e) {
            throw new InternalException(e, "Cannot write the support data " + path, InternalException.INTERNAL_ERROR);
        }
        return result("text", path);
    }

    private Device device() {
        // A local copy of the volatile field keeps the null check and the lookup on the same
        // serial even if another thread changes it meanwhile.
        String serial = currentSerial;
        if (serial == null) {
            throw new InternalException(null, "No device is locked (lockDevice first)", InternalException.USER_INPUT_ERROR);
        }
        Device device = DeviceManager.getInstance().getDevice(serial);
        if (device == null) {
            throw new InternalException(null, "Device " + serial + " is not attached", InternalException.DEVICE_INTERACTION);
        }
        return device;
    }

    private Phone phone() {
        return device().getPhone();
    }

    /** Runs a phone call; the phone's refusal of bad input (unknown app, key, tab...) becomes an InternalException. */
    private <T> T onPhone(Function<Phone, T> call) {
        // Only IllegalArgumentException and IllegalStateException are turned into
        // InternalException; any other runtime exception passes through.
        try {
            return call.apply(phone());
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
        }
    }

    private void withPhone(Consumer<Phone> call) {
        onPhone(phone -> {
            call.accept(phone);
            return null;
        });
    }

    private String serialOf(String device) {
        // Matches by serial or by name; with repeated names the first in insertion order wins.
        return devices.entrySet().stream().filter(e -> e.getKey().equals(device) || e.getValue().equals(device))
                .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new InternalException(null,
                        "Device " + device + " is not locked by this client", InternalException.USER_INPUT_ERROR));
    }

    private boolean releaseSerial(String serial) {
        // Answers false when this client does not hold the serial, so a second release does
        // nothing.
        if (devices.remove(serial) == null) {
            return false;
        }
        Device device = DeviceManager.getInstance().getDevice(serial);
        // A detached device is only dropped from the map, as there is nothing to release on it.
        if (device != null) {
            device.release(clientId);
        }
        if (serial.equals(currentSerial)) {
            // The current device moves to the earliest-added device still held, or null when none
            // is left.
            currentSerial = devices.isEmpty() ? null : devices.keySet().iterator().next();
        }
        return true;
    }

    private static String[] serials(String deviceType) {
        return DeviceManager.getInstance().getDevices().stream()
                .filter(d -> deviceType == null || d.getDeviceType().name().equalsIgnoreCase(deviceType))
                .map(Device::getSerialNumber).toArray(String[]::new);
    }

    /** The package an app argument names: a URL means the browser, "package/activity" its package. */
    private String packageOf(String app) {
        if (app.contains("://")) {
            // A URL means the browser package from the device attributes, which is null when that
            // attribute is absent.
            return device().getAttributes().get("browser");
        }
        return app.contains("/") ? app.substring(0, app.indexOf('/')) : app;
    }

    private Set<String> locationProviders() {
        String allowed = phone().setting("location_providers_allowed");
        // A missing or empty setting gives an empty set; "gps,network" gives both, in that order.
        return new LinkedHashSet<>(allowed == null || allowed.isEmpty() ? List.of() : Arrays.asList(allowed.split(",")));
    }

    private static String[] nvProfiles() {
        try {
            return CloudServerController.CONTROLLER.getNVProfiles().toArray(new String[0]);
        } catch (RuntimeException e) {
            // Any runtime failure of the cloud server call becomes an InternalException carrying
            // its message.
            throw new InternalException(e, "Cannot read the network profiles: " + e.getMessage(), InternalException.INTERNAL_ERROR);
        }
    }

    private BufferedImage screenImage() {
        Device device = device();
        String serial = device.getSerialNumber();
        // iOS devices are read through IosScreenshotReader with their iOS version; all others come
        // from the Phone's screen.
        BufferedImage image = device.getDeviceType() == DeviceType.IOS
                ? IosScreenshotReader.captureScreenshot(new ExperideviceLibrary.experi_screenshotr_t(serial), IosDeviceUtils.getIosVersion(serial), serial)
                : device.getPhone().screen();
        if (image == null) {
            throw new InternalException(null, "Could not read the screen of " + serial, InternalException.DEVICE_INTERACTION);
        }
        return image;
    }

    private static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is tested first, so a condition already true succeeds even with a zero
        // timeout; it polls every 100 ms and an interrupt answers false.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end || Thread.currentThread().isInterrupted()) {
                return false;
            }
            ThreadUtils.sleep(100);
        }
        return true;
    }

    private static boolean isTreeZone(String zone) {
        // Zone names are matched case-insensitively, so "native" and "Web" count.
        return "NATIVE".equalsIgnoreCase(zone) || "WEB".equalsIgnoreCase(zone);
    }

    private static Document document(Phone phone, String zone) {
        if (!isTreeZone(zone)) {
            throw new InternalException(null, "Zone " + zone + " has no element tree (NATIVE or WEB)", InternalException.USER_INPUT_ERROR);
        }
        // WEB reads the web dump; NATIVE reads the native dump.
        Document document = "WEB".equalsIgnoreCase(zone) ? phone.webDump() : phone.nativeDump();
        if (document == null) {
            throw new InternalException(null, "No web page is open", InternalException.DEVICE_INTERACTION);
        }
        return document;
    }

    /** The elements of a NATIVE or WEB zone the xpath selects now, in document order; with rec, those whose bounds meet it. */
    private List<Element> select(String zone, String xpath, Rectangle rec) {
        Phone phone = phone();
        // Held for the whole evaluation so the dump does not change under the xpath; a new XPath
        // object is built per call.
        synchronized (phone) {
            NodeList nodes;
            try {
                nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document(phone, zone), XPathConstants.NODESET);
            } catch (XPathExpressionException e) {
                throw new InternalException(e, "Bad xpath " + xpath, InternalException.USER_INPUT_ERROR);
            }
            List<Element> found = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Non-element results such as text or attribute nodes are skipped, so "//@text"
                // selects nothing; an element without bounds has zero size and never meets rec.
                if (nodes.item(i) instanceof Element && (rec == null || rec.intersects(boundsOf((Element) nodes.item(i))))) {
                    found.add((Element) nodes.item(i));
                }
            }
            return found;
        }
    }

    /** Polls the zone until at least count elements match or timeoutMillis have passed; answers the matches. */
    private List<Element> waitForMatches(String zone, String xpath, Rectangle rec, int count, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<Element> found;
        // Always selects at least once and answers the last result, which may hold fewer than
        // count matches.
        while ((found = select(zone, xpath, rec)).size() < count && System.currentTimeMillis() < end
                && !Thread.currentThread().isInterrupted()) {
            ThreadUtils.sleep(100);
        }
        return found;
    }

    /** The index-th match (from 0) of an element string, waited for up to timeoutMillis; in a repository zone, the element identified. */
    private Element find(String zone, String element, int index, long timeoutMillis, Rectangle rec) {
        if (!isTreeZone(zone)) {
            // Repository zones are identified once on a fresh screenshot; timeoutMillis and rec
            // are not used on this path.
            Element node = identify(zone, element, index).element;
            if (node == null) {
                throw new InternalException(null, zone + "/" + element + " was identified by its image only: it has no text or properties",
                        InternalException.USER_INPUT_ERROR);
            }
            return node;
        }
        // Index 2 waits for three matches, since index counts from 0.
        List<Element> found = waitForMatches(zone, toXpath(element), rec, index + 1, timeoutMillis);
        if (found.size() <= index) {
            throw new InternalException(null, "Element " + element + " (index " + index + ") was not found in zone " + zone,
                    InternalException.DEVICE_INTERACTION);
        }
        return found.get(index);
    }

    /** Where an element lies: its bounds in a NATIVE or WEB zone, else where the repository object was identified. */
    private Rectangle target(String zone, String element, int index) {
        return isTreeZone(zone) ? boundsOf(find(zone, element, index, defaultTimeout, null)) : identify(zone, element, index).bounds;
    }

    /** The element's attributes; a cached xpath element answers from the element cache until the values are invalidated. */
    private Map<String, String> attributesOf(String zone, String element, int index) {
        // Only the first match of an element string uses the cache; other indexes always read the
        // dump.
        ElementData cached = index == 0 ? elementCache.getValue(zone, element) : null;
        if (cached != null) {
            return cached.attributes;
        }
        Map<String, String> attributes = attributes(find(zone, element, index, defaultTimeout, null));
        // An entry registered without a value is filled in, keyed by the element string without
        // its "xpath=" prefix.
        if (index == 0 && elementCache.hasNullValue(zone, element)) {
            elementCache.updateValue(zone, element.replaceFirst("^xpath=", ""), new ElementData(attributes));
        }
        return attributes;
    }

    private ElementPosition identify(String zone, String name, int index) {
        IdentifyResult result = identification(zone, name, index, null);
        if (result.getMatch() == null) {
            // The identifier's error, when it gives one, is appended to the message.
            throw new InternalException(null, zone + "/" + name + " was not found" + (result.error == null ? "" : ": " + result.error),
                    InternalException.DEVICE_INTERACTION);
        }
        return result.getMatch();
    }

    /** Identifies the index-th match of the repository object on the screen now, within region when given. */
    private IdentifyResult identification(String zone, String name, int index, Rectangle region) {
        if (project == null) {
            throw new InternalException(null, "Zone " + zone + " is an object repository zone, but no project is set",
                    InternalException.USER_INPUT_ERROR);
        }
        BufferedImage screen = screenImage();
        try {
            // With no region the whole screenshot is searched.
            return new ImageIdentifier().identify(project.getRepository(), this, zone, name, screen,
                    region != null ? region : new Rectangle(0, 0, screen.getWidth(), screen.getHeight()), index, false, defaultTimeout,
                    async, false, "WEB", false, null, project, "WEB", fileProxy);
        } catch (RuntimeException e) {
            // InternalExceptions pass through unchanged; other runtime failures are reported as
            // user input errors.
            throw e instanceof InternalException ? (InternalException) e : new InternalException(e, e.getMessage(), InternalException.USER_INPUT_ERROR);
        }
    }

    /** The index-th element whose centre is on the screen now; a repository object where it is identified, when its centre is there. */
    private Rectangle shownBounds(String zone, String element, int index) {
        // The screen rectangle starts at the origin with the phone's screen size.
        Rectangle screen = new Rectangle(phone().screenSize());
        if (!isTreeZone(zone)) {
            ElementPosition match = identification(zone, element, index, null).getMatch();
            return match != null && screen.contains(match.getCenter()) ? match.bounds : null;
        }
        // The index counts only matches whose centre is on the screen: index 1 is the second such
        // element, not the second match overall.
        return select(zone, toXpath(element), null).stream().map(Controller::boundsOf)
                .filter(bounds -> screen.contains(center(bounds))).skip(index).findFirst().orElse(null);
    }

    /** The xpath of an element string: xpath=, css=, text=, partial_text=, &lt;attribute&gt;= (after translation). */
    private String toXpath(String element) {
        // Translation runs first, so translated text is what the rules below see.
        String text = translator.translateText(element);
        if (text.startsWith("/") || text.startsWith("(")) {
            return text;
        }
        // The string splits at its first '=', so the value may contain more: "xpath=//a[@b='c']"
        // keeps the whole xpath. With no '=' the key is empty, which the default branch rejects.
        int equals = text.indexOf('=');
        String key = equals < 0 ? "" : text.substring(0, equals);
        String value = text.substring(equals + 1);
        switch (key) {
            case "xpath":
                return value;
            case "css":
                return cssToXpath(value);
            case "partial_text":
                return "//*[contains(@text," + literal(value) + ")]";
            case "contentDescription":
                return "//*[@content-desc=" + literal(value) + "]";
            default:
                if (!key.matches("[A-Za-z_][\\w.-]*")) {
                    throw new InternalException(null, "Unknown element string " + element, InternalException.USER_INPUT_ERROR);
                }
                return "//*[@" + key + "=" + literal(value) + "]";
        }
    }

    /** Tag, #id, .class, [attr], [attr='v'], descendant (space) and child (&gt;) combinators; the selector may be quoted. */
    private static String cssToXpath(String css) {
        String selector = css.trim();
        if (selector.length() > 1 && selector.startsWith("'") && selector.endsWith("'")) {
            selector = selector.substring(1, selector.length() - 1).trim();
        }
        StringBuilder xpath = new StringBuilder("//");
        String tag = "*";
        StringBuilder predicates = new StringBuilder();
        Matcher m = CSS_TOKEN.matcher(selector);
        // Every alternative consumes at least one character, so each round moves forward; text no
        // alternative matches throws.
        for (int at = 0; at < selector.length(); at = m.end()) {
            if (!m.region(at, selector.length()).lookingAt()) {
                throw new InternalException(null, "Unsupported CSS selector " + css, InternalException.USER_INPUT_ERROR);
            }
            if (m.group(2) != null) {
                tag = m.group(2);
            } else if (m.group(3) != null) {
                predicates.append("[@id=").append(literal(m.group(3))).append(']');
            } else if (m.group(4) != null) {
                predicates.append("[contains(concat(' ',normalize-space(@class),' '),").append(literal(" " + m.group(4) + " ")).append(")]");
            } else if (m.group(5) != null) {
                String value = m.group(6) != null ? m.group(6) : m.group(7) != null ? m.group(7) : m.group(8);
                predicates.append("[@").append(m.group(5)).append(value == null ? "" : "=" + literal(value)).append(']');
            } else {
                // A combinator ends the current step: its tag and predicates are written, then "/"
                // for a child or "//" for a descendant, and a new step starts at *.
                xpath.append(tag).append(predicates).append(m.group(1) != null ? "/" : "//");
                tag = "*";
                predicates.setLength(0);
            }
        }
        return xpath.append(tag).append(predicates).toString();
    }

    /**
     * XPath 1.0 literals have no escape: no apostrophe gives single quotes, an apostrophe alone
     * gives double quotes, and both give concat, as in it's "a" becoming concat('it',"'",'s "a"').
     */
    private static String literal(String value) {
        if (!value.contains("'")) {
            return "'" + value + "'";
        }
        return value.contains("\"") ? "concat('" + value.replace("'", "',\"'\",'") + "')" : "\"" + value + "\"";
    }

    private static Map<String, String> attributes(Element element) {
        // Kept in the NamedNodeMap's order, one entry per attribute.
        Map<String, String> attributes = new LinkedHashMap<>();
        NamedNodeMap all = element.getAttributes();
        for (int i = 0; i < all.getLength(); i++) {
            attributes.put(all.item(i).getNodeName(), all.item(i).getNodeValue());
        }
        return attributes;
    }

    private static Rectangle boundsOf(Element element) {
        return new Rectangle(number(element, "x"), number(element, "y"), number(element, "width"), number(element, "height"));
    }

    private static int number(Element element, String name) {
        String value = element.getAttribute(name);
        // A missing attribute reads as "" and gives 0; fractions are truncated, so "12.7" gives
        // 12; non-numeric text throws NumberFormatException.
        return value.isEmpty() ? 0 : (int) Double.parseDouble(value);
    }

    private static Point center(Rectangle bounds) {
        // Truncates: bounds (0, 0, 5, 5) give the centre (2, 2).
        return new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
    }

    private static String xmlText(Node node) {
        try {
            StringWriter out = new StringWriter();
            var transformer = TransformerFactory.newInstance().newTransformer();
            // The declaration is left out so the text can be placed inside other output.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new InternalException(e, "Cannot write the element tree", InternalException.INTERNAL_ERROR);
        }
    }

    private void tapAt(int x, int y, int count) {
        Phone phone = phone();
        // Each click either holds the touch for clickDownTime or taps once; a count of 0 or less
        // does nothing.
        for (int i = 0; i < count; i++) {
            if (clickDownTime > 0) {
                phone.touchDown(x, y);
                ThreadUtils.sleep(clickDownTime);
                phone.touchUp();
            } else {
                phone.tap(x, y);
            }
        }
    }

    private void swipeScreen(String direction, int offset, int durationMs) {
        int[] unit = switch (direction.toLowerCase()) {
            case "up" -> new int[] {0, -1};
            case "down" -> new int[] {0, 1};
            case "left" -> new int[] {-1, 0};
            case "right" -> new int[] {1, 0};
            default -> throw new InternalException(null, "Unknown direction " + direction, InternalException.USER_INPUT_ERROR);
        };
        Phone phone = phone();
        Dimension size = phone.screenSize();
        // Offset 0 or less uses half the screen along the axis. Example: 1080x1920 swiping Up with
        // offset 0 gives length 960, so the finger goes from (540, 1440) to (540, 480) through the
        // centre.
        int length = offset > 0 ? offset : (unit[0] == 0 ? size.height : size.width) / 2;
        int dx = unit[0] * length / 2;
        int dy = unit[1] * length / 2;
        phone.swipe(size.width / 2 - dx, size.height / 2 - dy, size.width / 2 + dx, size.height / 2 + dy, durationMs);
    }

    /** Touches down, waits the drag start delay, moves in steps over durationMs and lifts. */
    private void dragPath(int x1, int y1, int x2, int y2, int durationMs) {
        Phone phone = phone();
        phone.touchDown(x1, y1);
        ThreadUtils.sleep(dragStartDelay);
        // One move per 50 ms, at least one: 500 ms gives ten moves of 50 ms at tenths of the path,
        // the last landing exactly on the end point; 0 ms gives a single move with no pause.
        int moves = Math.max(1, durationMs / 50);
        for (int i = 1; i <= moves; i++) {
            phone.touchMove(x1 + (x2 - x1) * i / moves, y1 + (y2 - y1) * i / moves);
            ThreadUtils.sleep(durationMs / moves);
        }
        phone.touchUp();
    }

    /**
     * Expects key and value pairs after status true; the map is mutable so callers such as install
     * can add keys.
     */
    private static HashMap<String, Object> result(Object... keysAndValues) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    /**
     * Only lockDevice answers failures this way; all other errors throw InternalException.
     */
    private static Map<String, Object> failure(String message) {
        Map<String, Object> failure = new HashMap<>();
        failure.put("status", false);
        failure.put("errorMessage", message);
        return failure;
    }

    /** After an action: the screen changed (cached values go), the speed's pause, a report step. */
    private HashMap<String, Object> done(String step) {
        // The cache goes first so any lookup after the action reads the new screen.
        elementCache.invalidateCache();
        ThreadUtils.sleep(SPEED_PAUSES.get(speed));
        if (showReport) {
            addStep(step, true);
        }
        return result();
    }

    private void addStep(String message, boolean passed) {
        File image = null;
        // A screenshot is taken only for failures or when pass images are on; it is named after
        // the step's number, so step3.png belongs to the third step.
        if (!passed || showPassImage) {
            try {
                image = saveImage(null, new ScreenCapture(screenImage()), null,
                        new File(testDirectory(), "step" + (steps.size() + 1) + ".png").getPath(), true);
            } catch (InternalException e) {
                // A failed screenshot is logged and the step is still recorded without an image,
                // so the action still succeeds.
                _log.warn("No screenshot for the report step " + message + ": " + e.getMessage());
            }
        }
        steps.add(new Step(message, passed, System.currentTimeMillis(), image));
    }

    private File testDirectory() {
        // Computed from reportRoot and testName on every call and created if absent.
        File directory = new File(reportRoot, safeName(testName));
        directory.mkdirs();
        return directory;
    }

    private File reportFile() {
        // Same directory as testDirectory, but this does not create it.
        return new File(new File(reportRoot, safeName(testName)), "xml".equals(reportFormat) ? "report.xml" : "report.html");
    }

    private static String imageData(File image) {
        try {
            // Read whole into memory and encoded as one data URI.
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath()));
        } catch (IOException e) {
            throw new InternalException(e, "Cannot read the report image " + image, InternalException.INTERNAL_ERROR);
        }
    }

    private static void zipEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private static String safeName(String name) {
        // Every run of characters other than word characters, dots and hyphens becomes one
        // underscore: "my test/1" gives "my_test_1".
        return name.replaceAll("[^\\w.-]+", "_");
    }

    private static String escape(String text) {
        // Null becomes "", so optional values write as empty text.
        return StringEscapeUtils.escapeXml10(text == null ? "" : text);
    }

    private static String xmlAttribute(String name, String value) {
        // The leading space lets attributes be appended straight after an element name.
        return " " + name + "=\"" + escape(value) + "\"";
    }
}
