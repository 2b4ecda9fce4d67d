/*
 * Exercises Controller end to end on devices AND13-0001, IOS16-0002 and IOS8-0003 under
 * stubs/devices. It covers locking, element lookup and input, apps, device settings, reports and
 * captures, project objects and CSS locators. Every controller a test makes goes through
 * newController, so the after-each step releases them all. Before each test, a throwaway
 * controller resets the device bridge so phone state starts fresh. Replies are maps whose status,
 * text, errorMessage or ids entries the assertions read.
 */
package com.torlelin.image.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceManager;
import com.torlelin.image.ElementPosition;
import com.torlelin.image.QueryType;
import com.torlelin.image.agent.appium.backend.locator.ElementContext;
import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.imagestudio.model.AppProperties;
import com.torlelin.utils.ThreadUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives real controllers against the stand-in phones of stubs/devices (Android 13, iOS 16.4, iOS 8.4.1).
 */
class ControllerTest {
    /**
     * A new empty directory for each test, used for reports and project files.
     */
    @TempDir
    File temp;
    /**
     * JUnit makes a new instance per test method by default, so the list starts empty each time
     * and the bridge-reset controller is always clientID:test:0.
     */
    private final List<Controller> controllers = new ArrayList<>();

    @BeforeEach
    void freshPhones() {
        newController().resetDeviceBridge();
    }

    @AfterEach
    void release() {
        // Releases every controller, including the one that only reset the bridge, so no device
        // stays locked into the next test.
        controllers.forEach(Controller::releaseController);
    }

    private Controller newController() {
        // The list size makes each client id unique within a test; for example, the first locking
        // controller is clientID:test:1.
        Controller controller = new Controller("clientID:test:" + controllers.size());
        controllers.add(controller);
        return controller;
    }

    private Controller lock(String query) {
        Controller controller = newController();
        assertEquals(true, controller.lockDevice(query).get("status"));
        return controller;
    }

    private static Object text(Controller controller, String zone, String element) {
        // Uses element index 0 and reads only the text entry of the reply map.
        return controller.elementGetText(zone, element, 0).get("text");
    }

    private static Object property(Controller controller, String element, String name) {
        // Always looks in the NATIVE zone; the named property's value comes back under text.
        return controller.elementGetProperty("NATIVE", element, 0, name).get("text");
    }

    private static String run(Controller controller, String command) {
        // toString turns whatever the shell reply holds into a String for comparison.
        return controller.run(command).get("text").toString();
    }

    @Test
    void locksOnlyFreeMatchingDevicesUntilReleased() {
        Controller first = newController();
        // The lock reply's text ends with the locked device's OS line.
        assertTrue(first.lockDevice("@os='android'").get("text").toString().endsWith("OS: Android 13"));
        Controller second = newController();
        Map<String, Object> refused = second.lockDevice("@os='android'");
        // Only one Android device exists and first holds it, so this lock is refused, and the
        // error message repeats the query.
        assertEquals(false, refused.get("status"));
        assertTrue(refused.get("errorMessage").toString().contains("@os='android'"));
        assertEquals(false, second.lockDevice("@os='wp8'").get("status"));
        assertTrue(second.lockDevice("@os='ios' and @version='16.4'").get("text").toString().endsWith("OS: iOS 16.4"));
        // The iOS device that second locked now shows status in use in the devices listing.
        assertTrue(first.getDevicesInformation().get("text").toString()
                .contains("serialnumber=\"IOS16-0002\" name=\"Demo iPhone 16\" os=\"iOS\" version=\"16.4\" model=\"TL-I16\" status=\"in use\""));

        // Releasing the client frees its Android device for second.
        first.releaseClient();
        assertEquals(true, second.lockDevice("@os='android'").get("status"));
        // Serials come in lock order, with the iOS device first. getDeviceProperty answers for the
        // Android phone, the device locked last.
        assertEquals(List.of("IOS16-0002", "AND13-0001"), second.getActiveDevicesSerialNumbers());
        assertEquals("Demo Android", second.getDeviceProperty("device.name").get("text"));
    }

    @Test
    void preReservedLockWaitsForAFreedDevice() {
        Controller holder = lock("@os='android'");
        // With these two iOS locks, holder holds all three devices; their results are not
        // asserted.
        holder.lockDevice("@version='16.4'");
        holder.lockDevice("@version='8.4.1'");
        Controller waiting = newController();
        // No device is freed within 200 ms, so this wait fails.
        assertEquals(false, waiting.lockPreReservedDevice(200).get("status"));
        // After 300 ms the other thread frees IOS8-0003, which the 5000 ms wait then picks up.
        new Thread(() -> {
            ThreadUtils.sleep(300);
            holder.unbindDeviceBySN("IOS8-0003");
        }).start();
        assertTrue(waiting.lockPreReservedDevice(5000).get("text").toString().contains("IOS8-0003"));
    }

    @Test
    void findsClicksAndTypesOnTheNativeScreen() {
        Controller c = lock("@os='android'");
        // xpath //Button finds three buttons on the native screen, each returned as a cache id.
        String[] ids = (String[]) c.findElements("NATIVE", "", "xpath", "//Button").get("ids");
        assertEquals(3, ids.length);
        c.setAppiumContextForAll(ids, ElementContext.androidNative());
        CacheEntry cancel = c.getById(ids[1]);
        // The id at index 1 maps to XPath position 2, as XPath counts from 1.
        assertEquals("(//Button)[2]", cancel.getXpath());
        assertEquals("NATIVE", cancel.getDriver().getInfo().zone);
        assertEquals("Cancel", text(c, cancel.getContext(), cancel.getPrefixedLocator()));
        String[] children = (String[]) c.findElements("NATIVE", "//ListView", "text", "Item 2").get("ids");
        // A child search scopes the query under the parent's XPath and takes the first match, here
        // Item 2 in the ListView.
        assertEquals("((//ListView)//*[@text='Item 2'])[1]", c.getById(children[0]).getXpath());

        // Clicking the checkbox's text marks resource-id agree as checked.
        c.click("NATIVE", "text=I agree", 0, 1);
        assertEquals("true", property(c, "resource-id=agree", "checked"));
        c.elementSendText("NATIVE", "contentDescription=Name", 0, "Bob");
        // sendText types into the field that elementSendText filled, so by is appended to Bob. The
        // {ENTER} key adds no characters, giving Bobby.
        c.sendText("by{ENTER}");
        assertEquals("Bobby", text(c, "NATIVE", "resource-id=name"));
        // Sending empty text clears the field.
        c.elementSendText("NATIVE", "resource-id=name", 0, "");
        assertEquals("", text(c, "NATIVE", "resource-id=name"));
    }

    @Test
    void typesAndRunsScriptsInTheWebView() {
        Controller c = lock("@os='android'");
        // A CSS locator and a name locator reach the same email input in the WEB zone.
        c.elementSendText("WEB", "css='body > input#email'", 0, "a@b.c");
        assertEquals("a@b.c", text(c, "WEB", "name=email"));
        // The script gets the matched element as element and returns what it assigns to result,
        // here the header's computed background colour.
        assertEquals("rgb(0, 0, 255)", c.hybridRunJavascript("//div[@id='header']", 0,
                "result = document.defaultView.getComputedStyle(element).backgroundColor").get("text"));
        // After switching to tab 2, lookups run in the about page.
        c.switchToBrowserTab("2");
        assertEquals("About this page", text(c, "WEB", "partial_text=About"));
    }

    @Test
    void installsLaunchesClosesAndUninstallsApps() {
        Controller c = lock("@os='android'");
        // Installing an apk reports its package and main activity, and the app then appears in the
        // installed list.
        Map<String, Object> installed = c.install("stubs/apps/notes.apk", false, false);
        assertEquals("com.torlelin.notes", installed.get("Package"));
        assertEquals(".NotesActivity", installed.get("Main Activity"));
        assertTrue(Arrays.asList((String[]) c.getInstalledApplications().get("textArray")).contains("com.torlelin.notes"));
        c.launch("com.torlelin.notes", false, false);
        assertEquals(".NotesActivity", c.getCurrentApplicationName().get("Current Activity"));
        // Launching a URL opens it in the browser package as tab 2.
        c.launch("http://localhost/about.html", false, false);
        assertEquals("com.torlelin.browser", c.getCurrentApplicationName().get("Package"));
        assertEquals("2", c.getCurrentBrowserTabId().get("text"));
        // Closing by URL returns to the launcher.
        c.applicationClose("http://localhost/about.html");
        assertEquals("com.torlelin.launcher", c.getCurrentApplicationName().get("Package"));

        c.uninstall("com.torlelin.notes");
        // After uninstall, launching fails with Not installed, and an ipa is refused on the
        // Android device.
        InternalException refused = assertThrows(InternalException.class, () -> c.launch("com.torlelin.notes", false, false));
        assertTrue(refused.getMessage().contains("Not installed"));
        assertThrows(InternalException.class, () -> c.install("stubs/apps/notes.ipa", false, false));
    }

    @Test
    void deviceActionsShowInTheShellAndProperties() {
        Controller c = lock("@os='android'");
        // Power shows the lock screen, as the dumpsys output proves. Unlock and Landscape then
        // change state, and orientation reads back Landscape.
        c.deviceAction("Power");
        assertTrue(run(c, "dumpsys window | grep mShowingLockscreen").contains("mShowingLockscreen=true"));
        c.deviceAction("Unlock");
        c.deviceAction("Landscape");
        assertEquals("Landscape", c.getProperty("orientation").get("text"));
        // A property that is set is read back unchanged.
        c.setProperty("appium.custom", "v");
        assertEquals("v", c.getProperty("appium.custom").get("text"));
        // An unknown action name throws.
        assertThrows(InternalException.class, () -> c.deviceAction("Jump"));
    }

    @Test
    void switchesNetworkLocationAndNetworkProfiles() {
        Controller c = lock("@os='android'");
        // Airplane mode turns wifi off.
        c.setNetworkConnection("airplane_mode", true);
        assertEquals("false", c.getNetworkConnection("wifi").get("text"));
        // Turning GPS off leaves only the network location provider.
        c.setProperty("location.service.gps", "false");
        assertEquals("network", run(c, "settings get secure location_providers_allowed"));
        assertEquals("false", c.getProperty("location.service.gps").get("text"));
        // The two coordinates are stored as one value, joined by a comma.
        c.setLocation("1.5", "2.5");
        assertEquals("1.5,2.5", run(c, "settings get system location"));
        // A known profile name is stored in nv_profile, 5G is refused, and an empty name clears
        // the profile.
        c.setNetworkConditions("3G", 100);
        assertEquals("3G", run(c, "settings get global nv_profile"));
        assertThrows(InternalException.class, () -> c.setNetworkConditions("5G", 0));
        c.setNetworkConditions("", 0);
        assertEquals("", run(c, "settings get global nv_profile"));
    }

    @Test
    void reportsStepsAndCapturesInTheReportDirectory() throws Exception {
        Controller c = lock("@os='android'");
        // Reports and captures of this controller go under temp.
        c.setReporter("html", temp.getPath(), "run 1");
        c.report("all good", true);
        c.report("went wrong", false);
        // capture returns a client path, which is mapped to a local file to check the 640-pixel
        // height.
        String shot = c.capture("home").get("outFile").toString();
        assertEquals(640, ImageIO.read(new File(c.convertClientPathToLocalPath(shot))).getHeight());
        File report = new File(c.generateReport(false).get("text").toString());
        String html = Files.readString(report.toPath());
        // The failed step shows as Failed with image step2.png, while the passed first step gets
        // no step1.png file.
        assertTrue(html.contains("went wrong</td><td>Failed") && html.contains("src=\"step2.png\""), html);
        assertTrue(new File(report.getParentFile(), "step2.png").isFile());
        assertFalse(new File(report.getParentFile(), "step1.png").exists());
        // With true, images are embedded as base64 PNG data URIs instead of files.
        assertTrue(Files.readString(new File(c.generateReport(true).get("text").toString()).toPath())
                .contains("src=\"data:image/png;base64,"));
    }

    @Test
    void keepsAForeignReportDirectoryUnderTheReportsDirectory() throws Exception {
        // AppProperties is one shared mutable instance, so reports.dir is swapped to temp and
        // restored in finally to leave other tests unaffected.
        AppProperties settings = AppProperties.getInstance();
        String reports = settings.getProperty("reports.dir");
        settings.setProperty("reports.dir", temp.getPath());
        try {
            Controller c = lock("@os='android'");
            // Replies keep the client path: capture x in report t gives
            // C:\client\reports\t\x_1.png, which convertClientPathToLocalPath maps to an existing
            // local file.
            c.setReporter("xml", "C:\\client\\reports", "t");
            String shot = c.capture("x").get("outFile").toString();
            assertEquals("C:\\client\\reports\\t\\x_1.png", shot);
            assertTrue(new File(c.convertClientPathToLocalPath(shot)).isFile());
            String report = c.generateReport(false).get("text").toString();
            // The XML report refers to the capture by file name only.
            assertTrue(Files.readString(new File(c.convertClientPathToLocalPath(report)).toPath()).contains("image=\"x_1.png\">x</step>"));
        } finally {
            settings.setProperty("reports.dir", reports);
        }
    }

    @Test
    void capturesIosScreensRawBeforeNineAndEncodedFromNine() throws Exception {
        for (String device : List.of("ios8", "ios16")) {
            // device.substring(3) gives 8 or 16, so starts-with picks IOS8-0003 or IOS16-0002.
            Controller c = lock("@os='ios' and starts-with(@version,'" + device.substring(3) + "')");
            c.setReporter("html", temp.getPath(), device);
            // The returned path is read directly here, as the report directory given is the local
            // temp.
            BufferedImage shot = ImageIO.read(new File(c.capture("screen").get("outFile").toString()));
            BufferedImage screen = ImageIO.read(new File("stubs/devices/" + device + "/screen.png"));
            assertEquals(screen.getWidth(), shot.getWidth());
            // Masking with 0xffffff compares only RGB and ignores alpha. Two pixels are sampled,
            // not the whole image.
            assertEquals(screen.getRGB(5, 5) & 0xffffff, shot.getRGB(5, 5) & 0xffffff);
            assertEquals(screen.getRGB(200, 400) & 0xffffff, shot.getRGB(200, 400) & 0xffffff);
        }
    }

    @Test
    void identifiesObjectsOfTheProjectRepository() throws Exception {
        // Builds a fresh project in temp: one variable, plus an objects directory holding
        // agree.properties, whose android entry uses ${agreeText}.
        Files.writeString(new File(temp, "project.properties").toPath(), "agreeText=I agree\n");
        assertTrue(new File(temp, "objects").mkdir());
        Files.writeString(new File(temp, "objects/agree.properties").toPath(), "android=text=${agreeText}\n");
        Controller c = lock("@os='android'");
        c.setProjectBaseDirectory(temp.getPath());
        c.click("objects", "agree", 0, 1);
        assertEquals("true", property(c, "resource-id=agree", "checked"));
        assertEquals("I agree", c.elementGetText("objects", "agree", 0).get("text"));
        c.setProjectBaseDirectory("stubs/project");
        // Switching projects takes effect at once; the demo badge object has no text to return.
        assertTrue(assertThrows(InternalException.class, () -> c.elementGetText("demo", "badge", 0)).getMessage().contains("no text"));
        // An unknown object name is refused with the repository's message.
        InternalException missing = assertThrows(InternalException.class, () -> c.click("objects", "missing", 0, 1));
        assertTrue(missing.getMessage().contains("No complex object was found"));
    }

    @Test
    void translatesElementStringsWithTheLanguageFile() throws Exception {
        File language = new File(temp, "language.properties");
        // Maps the key okButton to OK.
        Files.writeString(language.toPath(), "okButton=OK\n");
        Controller c = lock("@os='android'");
        c.setProperty("language.properties", language.getPath());
        // With the language file set, text=okButton finds the element whose text is OK, which has
        // resource-id ok.
        assertEquals("ok", property(c, "text=okButton", "resource-id"));
    }

    @Test
    void convertsCssSelectors() {
        Controller c = lock("@os='android'");
        // Class, child and attribute selectors convert to lookups. html > input finds nothing, as
        // the input is a child of body, not of html.
        assertEquals("Welcome", text(c, "WEB", "css=div.title"));
        assertEquals("More", text(c, "WEB", "css=body > a.link[id='more']"));
        assertEquals(1, c.getElementCountInt("WEB", "css=html [type=checkbox]", null));
        assertEquals(0, c.getElementCountInt("WEB", "css=html > input", null));
        assertEquals(1, c.getElementCountInt("WEB", "css=#send", null));
        // The sibling combinator + is not supported and is reported as a user input error.
        InternalException unsupported = assertThrows(InternalException.class, () -> c.getElementCountInt("WEB", "css=a + b", null));
        assertEquals(InternalException.USER_INPUT_ERROR, unsupported.getCode());
    }

    @Test
    void indexCountsOnlyTheMatchesInsideTheRegion() {
        Controller c = lock("@os='android'");
        // The right half of the screen, x 180 to 360, where only the second button lies.
        Rectangle right = new Rectangle(180, 0, 180, 640);
        assertEquals(1, c.getElementCountInt("NATIVE", "xpath=//Button", right));
        // Index 0 within the region gives Cancel at x 190, the same element that index 1 gives
        // over the whole screen.
        ElementPosition cancel = (ElementPosition) c.waitForElementToAppear("NATIVE", "xpath=//Button", 0, 1, right,
                QueryType.NATIVE, false, null, false, false, null).get("pos");
        assertEquals(new Rectangle(190, 165, 150, 50), cancel.bounds);
        assertEquals("Cancel", c.elementGetText("NATIVE", "xpath=//Button", 1).get("text"));
        // Index 1 inside the region fails, as only one button lies there.
        assertThrows(InternalException.class, () -> c.waitForElementToAppear("NATIVE", "xpath=//Button", 1, 0, right,
                QueryType.NATIVE, false, null, false, false, null));
    }

    @Test
    void lookupsWaitUpToTheDefaultTimeout() {
        Controller c = lock("@os='android'");
        // With a 300 ms default, a missing element fails no earlier than that.
        c.setDefaultTimeout(300);
        long start = System.currentTimeMillis();
        assertThrows(InternalException.class, () -> c.click("NATIVE", "text=Later", 0, 1));
        assertTrue(System.currentTimeMillis() - start >= 300);
        // With 5000 ms, the lookup outlasts the 300 ms delay after which the other thread sets the
        // title text to Later.
        c.setDefaultTimeout(5000);
        new Thread(() -> {
            ThreadUtils.sleep(300);
            c.elementSetProperty("NATIVE", "resource-id=title", 0, "text", "Later");
        }).start();
        assertEquals("title", property(c, "text=Later", "resource-id"));
    }

    @Test
    void swipesDragsAndScrollsListsUntilElementsShow() {
        Controller c = lock("@os='android'");
        // Load more starts off screen.
        assertEquals("false", property(c, "text=Load more", "onScreen"));
        // This swipe call fails, and the one after it brings Load more on screen.
        assertThrows(InternalException.class, () -> c.swipeWhileNotFound("Up", 200, 100, "NATIVE", "text=Load more", 0, 0, 0, false));
        c.swipeWhileNotFound("Up", 200, 100, "NATIVE", "text=Load more", 0, 0, 3, true);
        assertEquals("true", property(c, "text=Load more", "onScreen"));
        // The phone's log records an action on the Load more button.
        assertTrue(DeviceManager.getInstance().getDevice("AND13-0001").getPhone().log().toString().contains(" on Button 'Load more'"));
        // After the drag from y 400 to 600, Item 1 sits at y 300.
        c.dragCoordinates(180, 400, 180, 600, 100);
        assertEquals("300", property(c, "text=Item 1", "y"));
        // Selecting Item 8 scrolls it on screen.
        c.elementListSelect("NATIVE", "text=Item 8", 0, false);
        assertEquals("true", property(c, "text=Item 8", "onScreen"));
    }
}
