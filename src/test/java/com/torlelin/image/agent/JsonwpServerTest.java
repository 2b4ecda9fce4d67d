/*
 * Starts one JSON Wire Protocol HTTP server for the whole class on a free port and drives it with
 * a real HTTP client, checking both the JSON "status" field and the HTTP status of each answer.
 * Every test begins from a reset device registry, so sessions find the same screens and settings
 * whatever ran before. The helpers build on each other: send makes the raw request, call parses
 * the JSON and adds the HTTP code, value insists on status 0 and returns "value", and find returns
 * an element id for later per-element paths. Most tests run inside withSession, which creates a
 * session from desired capabilities and always deletes it afterwards, and some read the phone
 * directly to check what a command changed.
 */
package com.torlelin.image.agent;

import com.torlelin.device.DeviceManager;
import com.torlelin.device.bridge.Phone;
import com.torlelin.licenseutil.LicenseManager;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JSON Wire Protocol server over real HTTP, against the stand-in phones.
 */
class JsonwpServerTest {
    /**
     * One client serves every request of every test; HttpClient is meant to be reused across
     * requests.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * ANDROID and IOS are immutable Map.of maps, so tests that need extra capabilities copy them
     * into a HashMap before calling put.
     */
    private static final Map<String, Object> ANDROID = Map.of("platformName", "Android",
            "appPackage", "com.torlelin.demo", "appActivity", ".MainActivity");
    private static final Map<String, Object> IOS = Map.of("platformName", "iOS", "platformVersion", "16",
            "bundleId", "com.torlelin.demo");
    /**
     * Set once in start and read by every helper; base ends in "/wd/hub", so all paths passed to
     * the helpers begin with "/status", "/sessions" or "/session".
     */
    private static AppiumServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Screenshots are saved in the report directory: keep them out of the project.
        System.setProperty("reports.dir", Files.createTempDirectory("jsonwp-reports").toString());
        // The port-0 socket only borrows a free port number; it is closed at the end of the try
        // block, before runServer binds that port, so the two never hold it at once.
        try (ServerSocket socket = new ServerSocket(0)) {
            server = new AppiumServer();
            server.prepareServer(socket.getLocalPort());
        }
        // A false result means nothing is listening, and every test would fail on connect;
        // asserting here fails the class at once instead.
        assertTrue(server.runServer());
        base = "http://localhost:" + server.getPort() + "/wd/hub";
    }

    @BeforeEach
    void freshPhones() {
        // Tests change settings, installed apps, the foreground app and the phone log, and JUnit
        // does not fix their order; this reset is what lets each test expect the same starting
        // device state.
        DeviceManager.getInstance().reset();
    }

    @AfterAll
    static void stop() {
        server.shutDownWebServer();
    }

    /**
     * A null body is sent as an empty string, so GET and DELETE still go through method(...) with
     * a publisher; any other body is serialized by Gson. Checked exceptions are wrapped because
     * the helpers are called inside BiConsumer lambdas, which cannot throw them.
     */
    private static HttpResponse<String> send(String method, String path, Object body) {
        try {
            return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path))
                    .method(method, HttpRequest.BodyPublishers.ofString(body == null ? "" : new Gson().toJson(body))).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON answer, with the HTTP status under "http". */
    private static Map<String, Object> call(String method, String path, Object body) {
        HttpResponse<String> response = send(method, path, body);
        // Gson decodes into a mutable map with every JSON number as a Double, which is why later
        // comparisons use 20.0 or 2.0 and why status reads through Number.
        Map<String, Object> answer = new Gson().fromJson(response.body(), Map.class);
        // The HTTP code is stored as a boxed Integer, so assertEquals(404, answer.get("http"))
        // compares Integer with Integer; a body that had its own "http" key would be overwritten.
        answer.put("http", response.statusCode());
        return answer;
    }

    private static int status(Map<String, Object> answer) {
        // An answer with no "status" key throws NullPointerException here instead of failing an
        // assertion.
        return ((Number) answer.get("status")).intValue();
    }

    private static Object value(String method, String path, Object body) {
        Map<String, Object> answer = call(method, path, body);
        // The message supplier runs only on failure and prints the whole answer, error text
        // included.
        assertEquals(0, status(answer), () -> method + " " + path + ": " + answer);
        return answer.get("value");
    }

    private static String find(String session, String using, String value) {
        // The returned value is a map whose "ELEMENT" entry is the element id; since value asserts
        // status 0, a missing element fails the test rather than yielding null.
        return (String) ((Map<?, ?>) value("POST", session + "/element", Map.of("using", using, "value", value))).get("ELEMENT");
    }

    /** Runs the test with the session path and the created capabilities, then quits the session. */
    private static void withSession(Map<String, Object> caps, BiConsumer<String, Map<?, ?>> test) {
        Map<String, Object> answer = call("POST", "/session", Map.of("desiredCapabilities", caps));
        // The DELETE in finally runs even when an assertion fails, so the device is given back
        // before the next test; its answer is not checked.
        try {
            assertEquals(0, status(answer), answer::toString);
            // The path handed to the test is "/session/" plus the id, nine characters before the
            // id, which the status test relies on with substring(9).
            test.accept("/session/" + answer.get("sessionId"), (Map<?, ?>) answer.get("value"));
        } finally {
            call("DELETE", "/session/" + answer.get("sessionId"), null);
        }
    }

    private static Phone phone(String serial) {
        // Reads the phone from the same in-process registry the server uses, so a test can see a
        // command's effect without going through HTTP.
        return DeviceManager.getInstance().getDevice(serial).getPhone();
    }

    @Test
    void answersStatusSessionsAndUnknownRoutes() {
        Map<?, ?> status = (Map<?, ?>) value("GET", "/status", null);
        // The build version in the status answer must equal the product version reported by the
        // license manager.
        assertEquals(LicenseManager.getInstance().getProductVersion(), ((Map<?, ?>) status.get("build")).get("version"));
        // substring(9) strips "/session/" and leaves the bare id, which must appear in the
        // /sessions listing while the session is open.
        withSession(ANDROID, (s, caps) -> assertTrue(send("GET", "/sessions", null).body().contains(s.substring(9))));
        Map<String, Object> unknown = call("GET", "/nothing", null);
        // A path no route knows answers status 9 with HTTP 404.
        assertEquals(9, status(unknown));
        assertEquals(404, unknown.get("http"));
        // The method is part of the route: PUT on a known path also answers 9, while GET on it
        // reaches the session lookup and answers 6 for the unknown id "x".
        assertEquals(9, status(call("PUT", "/session/x/orientation", Map.of())));
        assertEquals(6, status(call("GET", "/session/x/orientation", null)));
    }

    @Test
    void createsSessionsOnAndroidAndIosAndRefusesWhatItCannotServe() {
        withSession(ANDROID, (s, caps) -> assertEquals(".MainActivity", value("GET", s + "/appium/device/current_activity", null)));
        withSession(IOS, (s, caps) -> {
            // No automationName was asked for, yet the created capabilities returned in "value"
            // report XCUITest for this iOS session.
            assertEquals("XCUITest", caps.get("automationName"));
            assertEquals("MainView", value("GET", s + "/appium/device/current_activity", null));
            assertEquals("OK", value("GET", s + "/element/" + find(s, "id", "ok") + "/text", null));
        });
        // With only a udid, the created capabilities report UIAutomation, and finding by class
        // name must still work in that mode.
        withSession(Map.of("platformName", "iOS", "udid", "IOS8-0003"), (s, caps) -> {
            assertEquals("UIAutomation", caps.get("automationName"));
            find(s, "class name", "Button");
        });
        // An unsupported platform and a body without desiredCapabilities both answer 33, the code
        // ErrorCode maps to SESSION_NOT_CREATED.
        assertEquals(33, status(call("POST", "/session", Map.of("desiredCapabilities", Map.of("platformName", "Windows")))));
        assertEquals(33, status(call("POST", "/session", Map.of())));
        // A setup step that fails (an app file that does not exist) also answers 33, and whatever
        // sessionId came back is unusable: a command on it answers 6, so no session is left
        // behind.
        Map<String, Object> failedSetup = call("POST", "/session", Map.of("desiredCapabilities",
                Map.of("platformName", "Android", "app", "/no/such.apk")));
        assertEquals(33, status(failedSetup));
        assertEquals(6, status(call("GET", "/session/" + failedSetup.get("sessionId") + "/orientation", null)));
    }

    @Test
    void findsByEveryStrategyAndUnderParents() {
        withSession(ANDROID, (s, caps) -> {
            // Each row is strategy, value and the number of matches expected on the starting
            // Android screen; the counts are Integers because they are compared with List.size().
            Object[][] expected = {{"id", "ok", 1}, {"accessibility id", "Name", 1}, {"class name", "Button", 3},
                {"tag name", "TextView", 9}, {"name", "I agree", 1}, {"link text", "OK", 1}, {"partial link text", "Item", 8},
                {"xpath", "//ListView/*", 9}};
            for (Object[] e : expected) {
                // e[0] + "" turns the strategy into the failure message, so a wrong count names
                // the strategy that produced it.
                assertEquals(e[2], ((List<?>) value("POST", s + "/elements", Map.of("using", e[0], "value", e[1]))).size(), e[0] + "");
            }
            String list = find(s, "id", "list");
            // Searching under the list element narrows class-name TextView from the 9 found by tag
            // name on the whole screen to the 8 inside the list.
            assertEquals(8, ((List<?>) value("POST", s + "/element/" + list + "/elements",
                    Map.of("using", "class name", "value", "TextView"))).size());
            // Even the "//Button" XPath is scoped to the parent: the child found is the list's
            // "Load more" button.
            Map<?, ?> child = (Map<?, ?>) value("POST", s + "/element/" + list + "/element", Map.of("using", "xpath", "value", "//Button"));
            assertEquals("Load more", value("GET", s + "/element/" + child.get("ELEMENT") + "/text", null));
        });
        // autoWebview puts the session in the web context, where a CSS selector finds the button.
        withSession(Map.of("platformName", "Android", "autoWebview", true), (s, caps) ->
                assertEquals("Send", value("GET", s + "/element/" + find(s, "css selector", "button.primary") + "/text", null)));
        withSession(IOS, (s, caps) -> {
            // Typing a value with an apostrophe and then finding by that name checks that the
            // quote survives being placed in the generated locator.
            value("POST", s + "/element/" + find(s, "id", "name") + "/value", Map.of("value", List.of("it's")));
            find(s, "name", "it's");
        });
    }

    @Test
    void readsAndChangesElements() {
        withSession(ANDROID, (s, caps) -> {
            String ok = s + "/element/" + find(s, "id", "ok");
            String name = s + "/element/" + find(s, "id", "name");
            String agree = s + "/element/" + find(s, "id", "agree");
            assertEquals("Name", value("GET", name + "/attribute/name", null));
            // Location, size and rect come back as Doubles; rect is exactly location plus size of
            // the same element.
            assertEquals(Map.of("x", 20.0, "y", 165.0), value("GET", ok + "/location", null));
            assertEquals(Map.of("width", 150.0, "height", 50.0), value("GET", ok + "/size", null));
            assertEquals(Map.of("x", 20.0, "y", 165.0, "width", 150.0, "height", 50.0), value("GET", ok + "/rect", null));
            assertEquals(false, value("GET", s + "/element/" + find(s, "id", "cancel") + "/enabled", null));
            assertEquals(false, value("GET", agree + "/selected", null));
            assertEquals(true, value("GET", ok + "/displayed", null));
            // "Item 8" is found, so it exists in the tree, but it is reported as not displayed.
            assertEquals(false, value("GET", s + "/element/" + find(s, "link text", "Item 8") + "/displayed", null));
            value("POST", agree + "/click", Map.of());
            // The checked attribute is the string "true", not a boolean, and flips to it after one
            // click.
            assertEquals("true", value("GET", agree + "/attribute/checked", null));
            value("POST", name + "/value", Map.of("value", List.of("Bob")));
            assertEquals("Bob", value("GET", name + "/text", null));
            value("POST", name + "/submit", Map.of());
            value("POST", name + "/clear", Map.of());
            // After clear the field has no text, and text_or_empty answers an empty string.
            assertEquals("", value("GET", name + "/text_or_empty", null));
            // An element id the session never returned answers 13 while the session itself stays
            // valid.
            assertEquals(13, status(call("GET", s + "/element/999/text", null)));
        });
        withSession(Map.of("platformName", "Android", "autoWebview", true), (s, caps) ->
                assertTrue(value("GET", s + "/element/" + find(s, "xpath", "//div[@text=\"Welcome\" and 1 < 2]") + "/css/background-color", null)
                        .toString().contains("rgb(0, 0, 255)")));
    }

    @Test
    void installsLaunchesAndClosesApps(@TempDir Path dir) throws Exception {
        // The file's lines name a package and a launch activity, and the test then expects exactly
        // com.test.notes to be installed and .Notes to be its current activity.
        String app = Files.writeString(dir.resolve("notes.apk"), "package=com.test.notes\nactivity=.Notes\n").toString();
        withSession(ANDROID, (s, caps) -> {
            value("POST", s + "/appium/device/install_app", Map.of("appPath", app));
            assertEquals(true, value("POST", s + "/appium/device/app_installed", Map.of("bundleId", "com.test.notes")));
            value("POST", s + "/appium/device/activate_app", Map.of("bundleId", "com.test.notes"));
            assertEquals(".Notes", value("GET", s + "/appium/device/current_activity", null));
            value("POST", s + "/appium/device/remove_app", Map.of("bundleId", "com.test.notes"));
            assertEquals(false, value("POST", s + "/appium/device/app_installed", Map.of("bundleId", "com.test.notes")));
            // background without "seconds" lacks a required parameter and answers 61, the code the
            // missing-parameter check also gets.
            assertEquals(61, status(call("POST", s + "/appium/app/background", Map.of())));
            // Each step runs from the state left by the one before: close and background leave the
            // launcher's .Home in front, launch and reset bring back .MainActivity.
            String[][] steps = {{"launch", ".MainActivity"}, {"close", ".Home"}, {"reset", ".MainActivity"}, {"background", ".Home"}};
            for (String[] step : steps) {
                value("POST", s + "/appium/app/" + step[0], Map.of("seconds", 0));
                assertEquals(step[1], value("GET", s + "/appium/device/current_activity", null), step[0]);
            }
        });
        Map<String, Object> withApp = new HashMap<>(ANDROID);
        withApp.put("app", app);
        // The app capability makes the new session install that file and start it, so .Notes is in
        // front from the start.
        withSession(withApp, (s, caps) -> assertEquals(".Notes", value("GET", s + "/appium/device/current_activity", null)));
        withSession(IOS, (s, caps) -> {
            // The iOS order differs and activity names carry no leading dot; each pair is again
            // the step and the screen expected right after it.
            String[][] steps = {{"close", "Home"}, {"launch", "MainView"}, {"background", "Home"}, {"reset", "MainView"}};
            for (String[] step : steps) {
                value("POST", s + "/appium/app/" + step[0], Map.of("seconds", 0));
                assertEquals(step[1], value("GET", s + "/appium/device/current_activity", null), step[0]);
            }
        });
    }

    @Test
    void drivesTheDevice() {
        withSession(ANDROID, (s, caps) -> {
            // The session lands on this serial, so its settings and log can be read directly.
            Phone phone = phone("AND13-0001");
            value("POST", s + "/orientation", Map.of("orientation", "LANDSCAPE"));
            assertEquals("landscape", value("GET", s + "/orientation", null));
            value("POST", s + "/orientation", Map.of("orientation", "PORTRAIT"));
            value("POST", s + "/network_connection", Map.of("name", "network_connection", "parameters", Map.of("type", 2)));
            // The network type set as 2 reads back as 2.0 because Gson decodes numbers as Doubles.
            assertEquals(2.0, value("GET", s + "/network_connection", null));
            value("POST", s + "/location", Map.of("location", Map.of("latitude", 1.5, "longitude", 2.5)));
            // The location is stored as the setting "latitude,longitude", so 1.5 and 2.5 read back
            // as "1.5,2.5".
            assertEquals("1.5,2.5", phone.setting("location"));
            value("POST", s + "/appium/device/toggle_location_services", Map.of());
            // After the toggle, the allowed-providers setting is empty.
            assertEquals("", phone.setting("location_providers_allowed"));
            // The path holds a space, so the shell check quotes it; the data is Base64 and must
            // arrive decoded as "hello".
            value("POST", s + "/appium/device/push_file", Map.of("path", "/sdcard/my notes.txt",
                    "data", Base64.getEncoder().encodeToString("hello".getBytes())));
            assertEquals("hello", phone.shell("cat '/sdcard/my notes.txt'").trim());
            // Clicking the field first gives it focus, so the following /keys types "hi" into it.
            value("POST", s + "/element/" + find(s, "id", "name") + "/click", Map.of());
            value("POST", s + "/keys", Map.of("value", List.of("hi")));
            assertEquals("hi", value("GET", s + "/element/" + find(s, "id", "name") + "/text", null));
            // Every call must answer status 0; only three of them are checked further, through the
            // phone log read below.
            Object[][] calls = {{"/appium/device/hide_keyboard", Map.of()}, {"/close_keyboard", Map.of()},
                {"/appium/device/shake", Map.of()}, {"/collapse_status_bar", Map.of()}, {"/sleep", Map.of("ms", 10)},
                {"/appium/device/press_keycode", Map.of("keycode", 4)}, {"/press_power", Map.of()},
                {"/appium/device/unlock", Map.of()}, {"/appium/device/lock", Map.of("seconds", 0)},
                {"/swipe", Map.of("direction", "Down", "offset", 200, "duration", 100)},
                {"/drag", Map.of("using", "id", "value", "list", "offsetX", 0, "offsetY", -100)},
                {"/swipe_while_not_found", Map.of("using", "link text", "value", "Load more", "direction", "Up",
                    "offset", 200, "duration", 100, "delay", 0, "maxSwipeRounds", 5, "doClick", false)},
                {"/appium/device/start_activity", Map.of("appPackage", "com.torlelin.demo", "appActivity", ".MainActivity",
                    "appWaitPackage", "", "appWaitActivity", "", "dontStopAppOnReset", false, "intentAction", "",
                    "intentCategory", "", "intentFlags", "", "optionalIntentArguments", "")}};
            for (Object[] call : calls) {
                value("POST", s + call[0], call[1]);
            }
            // After unlock and a lock for zero seconds, the device must already report itself as
            // not locked.
            assertEquals(false, value("POST", s + "/appium/device/is_locked", Map.of()));
            String log = phone.log().toString();
            assertTrue(log.contains(" shake") && log.contains(" key Back") && log.contains(" keyboard hidden"), log);
            assertFalse(((String) value("GET", s + "/appium/device/system_time", null)).isEmpty());
            // The time text must have the shape yyyy-MM-dd HH:mm:ss,SSS: ten digits or dashes, a
            // space, eight digits or colons, a comma and three digits.
            assertTrue(((String) value("GET", s + "/system_time_millis", null)).matches("[-\\d]{10} [:\\d]{8},\\d{3}"));
            assertTrue(value("GET", s + "/devices_information", null).toString().contains("AND13-0001"));
        });
    }

    @Test
    void performsTouchActions() {
        withSession(ANDROID, (s, caps) -> {
            String agree = find(s, "id", "agree");
            // Press, wait and release on the checkbox act as a click, so checked becomes "true".
            value("POST", s + "/touch/perform", Map.of("actions", List.of(
                    Map.of("action", "press", "options", Map.of("element", agree)),
                    Map.of("action", "wait", "options", Map.of("ms", 10)),
                    Map.of("action", "release", "options", Map.of()))));
            assertEquals("true", value("GET", s + "/element/" + agree + "/attribute/checked", null));
            value("POST", s + "/touch/perform", Map.of("actions", List.of(
                    Map.of("action", "longPress", "options", Map.of("element", agree, "duration", 1000)),
                    Map.of("action", "release", "options", Map.of()))));
            // Clearing the log makes the next assertion see only what the following action wrote.
            phone("AND13-0001").clearLog();
            // A longPress with no release still has to be carried out and logged as a long press.
            value("POST", s + "/touch/perform", Map.of("actions", List.of(
                    Map.of("action", "longPress", "options", Map.of("element", agree, "duration", 1000)))));
            assertTrue(phone("AND13-0001").log().toString().contains("long press"));
            // A longPress at a point followed by moveTo and release is logged as a swipe from the
            // first point to the second.
            value("POST", s + "/touch/perform", Map.of("actions", List.of(
                    Map.of("action", "longPress", "options", Map.of("x", 180, "y", 480, "duration", 10)),
                    Map.of("action", "moveTo", "options", Map.of("x", 180, "y", 380)), Map.of("action", "release", "options", Map.of()))));
            assertTrue(phone("AND13-0001").log().toString().contains("swipe 180,480 to 180,380"));
            String name = find(s, "id", "name");
            List<Map<String, Object>> chain = List.of(Map.of("action", "press", "options", Map.of("element", agree)),
                    Map.of("action", "wait", "options", Map.of("ms", 10)), Map.of("action", "release", "options", Map.of()));
            // Two chains run as one multi-touch action: one taps the checkbox, the other presses
            // the name field, which must end up focused.
            value("POST", s + "/touch/multi/perform", Map.of("actions", List.of(chain, List.of(
                    Map.of("action", "press", "options", Map.of("element", name)), chain.get(1), chain.get(2)))));
            assertEquals("true", value("GET", s + "/element/" + name + "/attribute/focused", null));
            Map<String, Object> press = Map.of("action", "press", "options", Map.of("x", 180, "y", 480));
            Map<String, Object> release = Map.of("action", "release", "options", Map.of());
            // Both fingers start at 180,480 and move apart, one to y 380 and one to y 580, which
            // the phone logs as a pinch out at the shared start and answers with a zoom above 1.
            value("POST", s + "/touch/multi/perform", Map.of("actions", List.of(
                    List.of(press, Map.of("action", "moveTo", "options", Map.of("x", 180, "y", 380)), release),
                    List.of(press, Map.of("action", "moveTo", "options", Map.of("x", 180, "y", 580)), release))));
            assertTrue(phone("AND13-0001").log().toString().contains(" pinch out at 180,480"));
            assertTrue(Double.parseDouble(phone("AND13-0001").setting("zoom")) > 1);
        });
    }

    @Test
    void takesScreenshotsAndWaitsTheImplicitTimeout() throws Exception {
        withSession(ANDROID, (s, caps) -> {
            // The screenshot comes back as Base64 PNG text; ImageIO.read throws a checked
            // IOException, which is wrapped because the lambda cannot throw it.
            byte[] png = Base64.getDecoder().decode((String) value("GET", s + "/screenshot", null));
            try {
                assertEquals(360, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // With a 1500 ms implicit wait, a failed find answers 7 only after at least that long,
            // which the elapsed time proves.
            value("POST", s + "/timeouts", Map.of("type", "implicit", "ms", 1500));
            long start = System.currentTimeMillis();
            assertEquals(7, status(call("POST", s + "/element", Map.of("using", "id", "value", "nothing"))));
            assertTrue(System.currentTimeMillis() - start >= 1500);
        });
    }

    @Test
    void quitsAndResetsSessionsAndRejectsMissingParameters() {
        Map<String, Object> caps = new HashMap<>(ANDROID);
        // The profile is given with spaces and in lower case; the phone setting shows it trimmed
        // and upper-cased as "4G".
        caps.put("nvProfile", " 4g ");
        Map<String, Object> answer = call("POST", "/session", Map.of("desiredCapabilities", caps));
        String s = "/session/" + answer.get("sessionId");
        assertEquals("4G", phone("AND13-0001").setting("nv_profile"));
        // An element search without "value" answers 61 with HTTP 400.
        Map<String, Object> missing = call("POST", s + "/element", Map.of("using", "id"));
        assertEquals(61, status(missing));
        assertEquals(400, missing.get("http"));
        // DELETE on the session path quits it: later commands answer 6, the launcher is back in
        // front and the profile setting is empty again.
        value("DELETE", s, null);
        assertEquals(6, status(call("POST", s + "/element", Map.of("using", "id", "value", "ok"))));
        assertEquals("com.torlelin.launcher", phone("AND13-0001").foregroundPackage());
        assertEquals("", phone("AND13-0001").setting("nv_profile"));
        // This test creates sessions by hand instead of withSession because it checks the quit
        // itself; reset also ends the session, so orientation afterwards answers 6.
        answer = call("POST", "/session", Map.of("desiredCapabilities", ANDROID));
        value("POST", "/session/" + answer.get("sessionId") + "/reset", Map.of());
        assertEquals(6, status(call("GET", "/session/" + answer.get("sessionId") + "/orientation", null)));
    }
}
