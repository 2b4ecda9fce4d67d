/*
 * Keeps a phone's whole state in memory, loaded once from its folder, and each action only changes
 * that state and adds a line to the event log. Nothing runs on a device, and no change is written
 * back to the folder. Touches, keys and typing are checked against the element bounds of the
 * native and web dumps rather than against drawn pixels.
 */
package com.torlelin.device.bridge;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for one attached phone (Android or iOS), its state loaded from its folder:
 * device.properties (attributes: os=android|ios, version, serialnumber, name, model, manufacturer,
 * category, launcher=package/activity of the home screen, browser=package of the browser),
 * settings.properties, apps.properties (package = main activity), native.xml (native UI dump),
 * web.xml (browser tabs: {@code <tabs><tab id=".." url=".."><html ..>..</html></tab></tabs>}), screen.png.
 * <p>
 * API: serial(), attributes(), screenSize() (turns with the orientation), screen() (black while off),
 * nativeDump() / webDump() (live DOMs: element tag = class; x, y, width, height in screen pixels;
 * onScreen kept up to date), tabs(), currentTab(), switchTab(id), runScript(js) (the value of the
 * script's variable {@code result}, else of its last statement), tap(x, y), touchDown/Move/Up,
 * swipe(x1, y1, x2, y2, ms), pinch(inward, x, y, distance) (inward zooms out), typeText(text) (keys in braces:
 * {ENTER}, {BKSP}, {CLEAR}, or any pressKey name such as {HOME}), hideKeyboard(), keyboardShown(),
 * pressKey(Home|Back|Power|Wake|Unlock|Menu|Esc|F2|Volume Up|Volume Down|Landscape|Portrait|Recent Apps),
 * shake(), installedApps(), install(file) ({package, mainActivity}; an app file is a properties text
 * with package, activity and optional os), uninstall, launch(pkg, activity or null), close, clearData,
 * openUrl, foregroundPackage(), foregroundActivity(), shell(cmd) (dumpsys window|power, settings get,
 * service call statusbar 1|2, adb push, cat; "adb shell " prefix and "| grep X"), setting(key) / setSetting(key, value)
 * (wifi, mobile_data, airplane_mode, screen_on, locked: "true"/"false"; location_providers_allowed;
 * orientation: portrait|landscape; volume; statusbar; zoom; location: "lat,lon"), setLocation(lat, lon),
 * time(), log(), clearLog(), push(file, remotePath), reboot(). Bad input (unknown app, key, tab, file)
 * throws IllegalArgumentException.
 */
public final class Phone {

    private static final Pattern KEY = Pattern.compile("\\{([A-Za-z0-9 _]+)\\}");
    /** A shell word: unquoted characters, backslash escapes and single-quoted parts. */
    private static final Pattern WORD = Pattern.compile("(?:[^\\s'\\\\]+|\\\\.|'[^']*')+");
    private static final Pattern QUOTING = Pattern.compile("'([^']*)'|\\\\(.)");
    private static final List<String> KEYS = Arrays.asList("HOME", "BACK", "POWER", "WAKE", "UNLOCK", "MENU",
            "ESC", "F2", "VOLUMEUP", "VOLUMEDOWN", "LANDSCAPE", "PORTRAIT", "RECENTAPPS");

    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String> apps = new LinkedHashMap<>();
    private final Set<String> running = new LinkedHashSet<>();
    private final Map<String, byte[]> files = new TreeMap<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, Document> tabs = new LinkedHashMap<>();
    private final Document nativeDump;
    private final BufferedImage image;
    private final boolean android;
    private String currentTab;
    private String foregroundPackage;
    private String foregroundActivity;
    private boolean keyboard;
    private Element focused;
    private int[] touch;
    private long touchTime;

    Phone(File dir) {
        try {
            load(new File(dir, "device.properties"), attributes);
            load(new File(dir, "settings.properties"), settings);
            load(new File(dir, "apps.properties"), apps);
            android = "android".equals(attributes.get("os"));
            image = ImageIO.read(new File(dir, "screen.png"));
            nativeDump = parse(new File(dir, "native.xml"));
            fillDefaults(nativeDump, false);
            NodeList tabList = parse(new File(dir, "web.xml")).getElementsByTagName("tab");
            for (int i = 0; i < tabList.getLength(); i++) {
                Element tab = (Element) tabList.item(i);
                Document page = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element html = (Element) page.importNode(tab.getElementsByTagName("*").item(0), true);
                html.setAttribute("url", tab.getAttribute("url"));
                page.appendChild(html);
                fillDefaults(page, true);
                tabs.put(tab.getAttribute("id"), page);
                currentTab = currentTab == null ? tab.getAttribute("id") : currentTab;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the phone in " + dir, e);
        }
        goHome();
        refreshOnScreen();
    }

    private static void load(File file, Map<String, String> into) throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        p.stringPropertyNames().stream().sorted().forEach(k -> into.put(k, p.getProperty(k)));
    }

    private static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    private void fillDefaults(Document doc, boolean web) {
        String defaults = web ? "id= name= class= text= style= enabled=true selected=false"
                : "text= enabled=true selected=false checkable=false checked=false focused=false scrollable=false "
                + (android ? "resource-id= content-desc=" : "accessibilityLabel= placeholder=");
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            e.setAttribute(web ? "tagName" : "class", e.hasAttribute(web ? "tagName" : "class")
                    ? e.getAttribute(web ? "tagName" : "class") : web ? e.getTagName().toUpperCase() : e.getTagName());
            if (!web && !e.hasAttribute(android ? "package" : "XCElementType")) {
                Node parent = e.getParentNode();
                e.setAttribute(android ? "package" : "XCElementType", !android ? e.getTagName() : parent instanceof Element
                        ? ((Element) parent).getAttribute("package") : attributes.get("launcher").split("/")[0]);
            }
            for (String pair : defaults.split(" ")) {
                String[] kv = pair.split("=", 2);
                if (!e.hasAttribute(kv[0])) {
                    e.setAttribute(kv[0], kv[1]);
                }
            }
        }
    }

    public String serial() {
        return attributes.get("serialnumber");
    }

    public Map<String, String> attributes() {
        return new LinkedHashMap<>(attributes);
    }

    public synchronized Dimension screenSize() {
        boolean landscape = "landscape".equals(settings.get("orientation"));
        return landscape ? new Dimension(image.getHeight(), image.getWidth()) : new Dimension(image.getWidth(), image.getHeight());
    }

    /** The current screen picture: black while the screen is off, turned in landscape. */
    public synchronized BufferedImage screen() {
        Dimension d = screenSize();
        BufferedImage shot = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
        if (on("screen_on")) {
            Graphics2D g = shot.createGraphics();
            if (d.width != image.getWidth()) {
                g.translate(d.width, 0);
                g.rotate(Math.PI / 2);
            }
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        return shot;
    }

    public synchronized Document nativeDump() {
        return nativeDump;
    }

    public synchronized Document webDump() {
        return tabs.get(currentTab);
    }

    public synchronized List<String> tabs() {
        return new ArrayList<>(tabs.keySet());
    }

    public synchronized String currentTab() {
        return currentTab;
    }

    public synchronized void switchTab(String id) {
        require(tabs.containsKey(id), "No browser tab " + id);
        currentTab = id;
        log("browser tab " + id);
    }

    public synchronized void tap(int x, int y) {
        if (!awake("tap")) {
            return;
        }
        Element e = hit(nativeDump, x, y);
        if (e != null && e.getAttribute("class").endsWith("WebView")) {
            e = hit(webDump(), x, y);
        }
        log("tap " + x + "," + y + (e == null ? "" : " on " + describe(e)));
        if (e == null) {
            return;
        }
        boolean web = e.getOwnerDocument() != nativeDump;
        String tag = e.getTagName().toLowerCase();
        if (web ? tag.equals("textarea") || tag.equals("input") && !e.getAttribute("type").matches("checkbox|radio|button|submit")
                : e.getAttribute("class").matches(".*(EditText|TextField|SearchField)")) {
            if (focused != null) {
                focused.setAttribute("focused", "false");
            }
            focused = e;
            e.setAttribute("focused", "true");
            keyboard = true;
        } else if (web ? e.getAttribute("type").matches("checkbox|radio") : on(e, "checkable")) {
            e.setAttribute("checked", String.valueOf(!on(e, "checked")));
        }
    }

    /** The deepest enabled element whose visible bounds hold the point (later siblings on top). */
    private Element hit(Document doc, int x, int y) {
        Element best = null;
        int bestDepth = -1;
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            int depth = 0;
            boolean holds = on(e, "enabled");
            for (Node n = e; holds && n instanceof Element; n = n.getParentNode(), depth++) {
                holds = n != e && !on((Element) n, "scrollable") || bounds((Element) n).contains(x, y);
            }
            if (holds && depth >= bestDepth) {
                best = e;
                bestDepth = depth;
            }
        }
        return best;
    }

    public synchronized void touchDown(int x, int y) {
        touch = new int[] {x, y, x, y};
        touchTime = System.currentTimeMillis();
    }

    public synchronized void touchMove(int x, int y) {
        require(touch != null, "No touch is down");
        touch[2] = x;
        touch[3] = y;
    }

    /** Ends the touch: a tap (a long press when held a second) when it barely moved, else a swipe; no touch down, no event. */
    public synchronized void touchUp() {
        if (touch == null) {
            return;
        }
        int[] t = touch;
        touch = null;
        int held = (int) (System.currentTimeMillis() - touchTime);
        if (held >= 1000 && Math.abs(t[2] - t[0]) + Math.abs(t[3] - t[1]) < 10) {
            log("long press " + held + " ms");
        }
        swipe(t[0], t[1], t[2], t[3], held);
    }

    /** Scrolls the scrollable element under the start point by the move, within its content. */
    public synchronized void swipe(int x1, int y1, int x2, int y2, int durationMs) {
        if (Math.abs(x2 - x1) + Math.abs(y2 - y1) < 10) {
            tap(x1, y1);
            return;
        }
        if (!awake("swipe")) {
            return;
        }
        log("swipe " + x1 + "," + y1 + " to " + x2 + "," + y2 + " in " + durationMs + " ms");
        Element list = hit(nativeDump, x1, y1);
        while (list != null && !on(list, "scrollable")) {
            list = list.getParentNode() instanceof Element ? (Element) list.getParentNode() : null;
        }
        if (list == null) {
            return;
        }
        Rectangle view = bounds(list);
        NodeList content = list.getElementsByTagName("*");
        Rectangle all = null;
        for (int i = 0; i < content.getLength(); i++) {
            all = all == null ? bounds((Element) content.item(i)) : all.union(bounds((Element) content.item(i)));
        }
        if (all == null) {
            return;
        }
        int dx = clamp(x2 - x1, view.x + view.width - all.x - all.width, view.x - all.x);
        int dy = clamp(y2 - y1, view.y + view.height - all.y - all.height, view.y - all.y);
        for (int i = 0; i < content.getLength(); i++) {
            Element e = (Element) content.item(i);
            e.setAttribute("x", String.valueOf(Integer.parseInt(e.getAttribute("x")) + dx));
            e.setAttribute("y", String.valueOf(Integer.parseInt(e.getAttribute("y")) + dy));
        }
        refreshOnScreen();
    }

    private static int clamp(int move, int min, int max) {
        return min > max ? 0 : Math.max(min, Math.min(max, move));
    }

    public synchronized void pinch(boolean inward, int x, int y, int distance) {
        double zoom = Double.parseDouble(settings.getOrDefault("zoom", "1"));
        double factor = 1 + Math.abs(distance) / 100.0;
        settings.put("zoom", String.format("%.2f", inward ? zoom / factor : zoom * factor));
        log("pinch " + (inward ? "in" : "out") + " at " + x + "," + y + " zoom " + settings.get("zoom"));
    }

    /** Types into the focused element; {ENTER}, {BKSP}, {CLEAR} and key names in braces are keys. */
    public synchronized void typeText(String text) {
        if (!awake("type")) {
            return;
        }
        Matcher m = KEY.matcher(text);
        int from = 0;
        while (m.find()) {
            type(text.substring(from, m.start()));
            String key = m.group(1).toUpperCase().replaceAll("[ _]", "");
            String value = focused == null ? "" : focused.getAttribute("text");
            if (key.equals("ENTER")) {
                log("key Enter");
                keyboard = false;
            } else if (key.equals("BKSP") || key.equals("BACKSPACE") || key.equals("CLEAR")) {
                if (focused != null && !value.isEmpty()) {
                    focused.setAttribute("text", key.equals("CLEAR") ? "" : value.substring(0, value.length() - 1));
                }
            } else if (KEYS.contains(key)) {
                pressKey(m.group(1));
            } else {
                type(m.group());
            }
            from = m.end();
        }
        type(text.substring(from));
    }

    private void type(String text) {
        if (text.isEmpty()) {
            return;
        }
        log("type '" + text + "'" + (focused == null ? " (nothing focused)" : " into " + describe(focused)));
        if (focused != null) {
            focused.setAttribute("text", focused.getAttribute("text") + text);
        }
    }

    public synchronized void hideKeyboard() {
        keyboard = false;
        log("keyboard hidden");
    }

    public synchronized boolean keyboardShown() {
        return keyboard;
    }

    public synchronized void pressKey(String key) {
        String name = key.toUpperCase().replaceAll("[ _]", "");
        require(KEYS.contains(name), "Unknown key: " + key);
        log("key " + key);
        switch (name) {
            case "HOME":
                goHome();
                break;
            case "BACK":
                if (keyboard) {
                    keyboard = false;
                } else {
                    goHome();
                }
                break;
            case "ESC":
                keyboard = false;
                unfocus();
                break;
            case "POWER":
                settings.put("locked", String.valueOf(on("screen_on") || on("locked")));
                settings.put("screen_on", String.valueOf(!on("screen_on")));
                break;
            case "WAKE":
                settings.put("screen_on", "true");
                break;
            case "UNLOCK":
                settings.put("screen_on", "true");
                settings.put("locked", "false");
                break;
            case "VOLUMEUP":
            case "VOLUMEDOWN":
                int volume = Integer.parseInt(settings.getOrDefault("volume", "7")) + (name.equals("VOLUMEUP") ? 1 : -1);
                settings.put("volume", String.valueOf(Math.max(0, Math.min(15, volume))));
                break;
            case "LANDSCAPE":
            case "PORTRAIT":
                setSetting("orientation", name.toLowerCase());
                break;
            case "RECENTAPPS":
                goHome();
                foregroundActivity = "RecentApps";
                break;
            default: // MENU and F2 reach the app in front, which has nothing bound to them
        }
    }

    public synchronized void shake() {
        log("shake");
    }

    public synchronized Map<String, String> installedApps() {
        return new LinkedHashMap<>(apps);
    }

    /** Installs an app file (properties: package, activity, optional os); answers {package, activity}. */
    public synchronized String[] install(File app) {
        Map<String, String> p = new LinkedHashMap<>();
        try {
            load(app, p);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the app file " + app, e);
        }
        require(p.containsKey("package") && p.containsKey("activity"), "Not an app file: " + app);
        require(p.getOrDefault("os", attributes.get("os")).equals(attributes.get("os")),
                "The app is for " + p.get("os") + ", the phone runs " + attributes.get("os"));
        apps.put(p.get("package"), p.get("activity"));
        log("installed " + p.get("package"));
        return new String[] {p.get("package"), p.get("activity")};
    }

    public synchronized void uninstall(String pkg) {
        clearData(pkg);
        apps.remove(pkg);
        log("uninstalled " + pkg);
    }

    /** Brings the app to the front; a null or empty activity starts its main activity. */
    public synchronized void launch(String pkg, String activity) {
        require(apps.containsKey(pkg), "Not installed: " + pkg);
        foregroundPackage = pkg;
        foregroundActivity = activity == null || activity.isEmpty() ? apps.get(pkg) : activity;
        running.add(pkg);
        keyboard = false;
        unfocus();
        log("launched " + pkg + "/" + foregroundActivity);
    }

    public synchronized void close(String pkg) {
        running.remove(pkg);
        if (pkg.equals(foregroundPackage)) {
            goHome();
        }
        log("closed " + pkg);
    }

    /** Stops the app and deletes its data folder. */
    public synchronized void clearData(String pkg) {
        require(apps.containsKey(pkg), "Not installed: " + pkg);
        close(pkg);
        files.keySet().removeIf(path -> path.startsWith("/data/data/" + pkg + "/"));
        log("cleared data of " + pkg);
    }

    /** Opens the url in the browser: the tab that shows it, else a new (empty) tab. */
    public synchronized void openUrl(String url) {
        String tab = tabs.keySet().stream().filter(id -> url.equals(tabs.get(id).getDocumentElement().getAttribute("url")))
                .findFirst().orElse(null);
        if (tab == null) {
            try {
                Document page = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element html = page.createElement("html");
                html.setAttribute("url", url);
                page.appendChild(html).appendChild(page.createElement("body"));
                fillDefaults(page, true);
                tab = String.valueOf(tabs.size() + 1);
                tabs.put(tab, page);
                refreshOnScreen();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        launch(attributes.get("browser"), null);
        switchTab(tab);
    }

    public synchronized String foregroundPackage() {
        return foregroundPackage;
    }

    public synchronized String foregroundActivity() {
        return foregroundActivity;
    }

    /** Runs a shell command ("adb shell " prefix optional; quotes and backslashes as in a shell; "| grep X" filters) against the phone state. */
    public synchronized String shell(String command) {
        String[] stages = command.trim().replaceFirst("^adb shell ", "").split("\\|");
        String[] words = WORD.matcher(stages[0]).results().map(word -> QUOTING.matcher(word.group())
                .replaceAll(q -> Matcher.quoteReplacement(q.group(1) != null ? q.group(1) : q.group(2)))).toArray(String[]::new);
        String out = run(words.length == 0 ? new String[] {""} : words);
        for (int i = 1; i < stages.length; i++) {
            String[] filter = stages[i].trim().split("\\s+", 2);
            if (!filter[0].equals("grep") || filter.length < 2) {
                return filter[0] + ": not found";
            }
            String pattern = filter[1].replaceAll("^['\"]|['\"]$", "");
            out = Arrays.stream(out.split("\n")).filter(line -> line.contains(pattern)).collect(Collectors.joining("\n"));
        }
        log("shell " + command);
        return out;
    }

    private String run(String[] a) {
        String arg = a.length > 1 ? a[1] : "";
        switch (a[0]) {
            case "adb":
                if (arg.equals("push") && a.length == 4) {
                    if (!new File(a[2]).isFile()) {
                        return "adb: error: cannot stat '" + a[2] + "': No such file or directory";
                    }
                    push(new File(a[2]), a[3]);
                    return a[2] + ": 1 file pushed.";
                }
                return "adb: usage: unknown command " + arg;
            case "dumpsys":
                if (arg.equals("window")) {
                    // Only these few lines come back, with values taken from the stub's settings;
                    // on Android, dumpsys window prints the window manager's whole state, so a
                    // grep that works on a device can come back empty here.
                    return "  mCurrentFocus=Window{" + foregroundPackage + "/" + foregroundActivity + "}\n  mShowingLockscreen="
                            + on("locked") + " mShowingDream=false\n  mScreenOnEarly=" + on("screen_on") + " mScreenOnFully=" + on("screen_on");
                }
                if (arg.equals("power")) {
                    return "  mWakefulness=" + (on("screen_on") ? "Awake" : "Asleep") + "\n  mHoldingWakeLockSuspendBlocker="
                            + on("screen_on") + "\n  mHoldingDisplaySuspendBlocker=" + on("screen_on");
                }
                return "Can't find service: " + arg;
            case "settings":
                // The namespace word a[2] is ignored and the key is read from one flat settings
                // map, whereas Android's settings command keeps the system, secure and global
                // tables apart; like Android, an unset key prints "null".
                if (arg.equals("get") && a.length == 4) {
                    return settings.getOrDefault(a[3], "null");
                }
                return "usage: settings get NAMESPACE KEY";
            case "service":
                if (a.length == 4 && arg.equals("call") && a[2].equals("statusbar") && a[3].matches("[12]")) {
                    settings.put("statusbar", a[3].equals("1") ? "expanded" : "collapsed");
                    // The same fixed reply is returned for both calls, and the call only records
                    // the statusbar setting; nothing is drawn on the screen image.
                    return "Result: Parcel(00000000    '....')";
                }
                return "service: unsupported call";
            case "cat":
                // Only files placed by push or "adb push" exist. Any other path, even a standard
                // system file that every Android device has, gives the not-found message.
                return files.containsKey(arg) ? new String(files.get(arg), StandardCharsets.UTF_8) : "cat: " + arg + ": No such file or directory";
            default:
                return a[0] + ": not found";
        }
    }

    public synchronized String setting(String key) {
        return settings.get(key);
    }

    /** Changes a setting; airplane mode on also turns wifi and mobile data off. */
    public synchronized void setSetting(String key, String value) {
        settings.put(key, value);
        if (key.equals("airplane_mode") && "true".equals(value)) {
            settings.put("wifi", "false");
            settings.put("mobile_data", "false");
        }
        if (key.equals("orientation")) {
            refreshOnScreen();
        }
        log("setting " + key + "=" + value);
    }

    public synchronized void setLocation(double latitude, double longitude) {
        settings.put("location", latitude + "," + longitude);
        log("location " + latitude + "," + longitude);
    }

    public String time() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    public synchronized void clearLog() {
        log.clear();
    }

    /** Copies a local file onto the phone; a remote path ending in "/" is a folder. */
    public synchronized void push(File local, String remotePath) {
        try {
            files.put(remotePath.endsWith("/") ? remotePath + local.getName() : remotePath, Files.readAllBytes(local.toPath()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + local, e);
        }
        log("pushed " + local.getName() + " to " + remotePath);
    }

    public synchronized void reboot() {
        log("reboot");
        running.clear();
        keyboard = false;
        unfocus();
        settings.put("screen_on", "true");
        settings.put("locked", "true");
        goHome();
    }

    /** Evaluates JavaScript against the current web view through a small DOM (document.evaluate, styles). */
    public synchronized Object runScript(String script) {
        Document doc = webDump();
        List<Element> nodes = new ArrayList<>();
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "__dom", new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable s, Scriptable self, Object[] args) {
                    return dom(c, s, doc, nodes, args);
                }
            });
            // The script sees a small hand-built document rather than a browser engine. There is
            // no window object, no events and no element methods besides getAttribute, and setting
            // a property on these objects does not change the dump.
            cx.evaluateString(scope, DOM, "dom", 1, null);
            Object value = cx.evaluateString(scope, script, "script", 1, null);
            log("script run in tab " + currentTab);
            if (scope.has("result", scope)) {
                value = scope.get("result", scope);
            }
            if (value instanceof Wrapper) {
                value = ((Wrapper) value).unwrap();
            }
            return value == null || value instanceof Undefined ? null
                    : value instanceof Number || value instanceof Boolean ? value : Context.toString(value);
        } finally {
            Context.exit();
        }
    }

    private static Object dom(Context cx, Scriptable scope, Document doc, List<Element> nodes, Object[] args) {
        String op = Context.toString(args[0]);
        if (op.equals("root") || op.equals("xpath")) {
            List<Object> found = new ArrayList<>();
            try {
                NodeList list = op.equals("root") ? doc.getElementsByTagName("*")
                        : (NodeList) XPathFactory.newInstance().newXPath().evaluate(Context.toString(args[1]), doc, XPathConstants.NODESET);
                for (int i = 0; i < list.getLength() && (op.equals("xpath") || i < 1); i++) {
                    if (list.item(i) instanceof Element) {
                        nodes.add((Element) list.item(i));
                        found.add(nodes.size() - 1);
                    }
                }
            } catch (XPathExpressionException e) {
                throw new IllegalArgumentException("Bad xpath: " + args[1], e);
            }
            return cx.newArray(scope, found.toArray());
        }
        Element e = nodes.get((int) Context.toNumber(args[1]));
        switch (op) {
            case "attr":
                String name = Context.toString(args[2]);
                return e.hasAttribute(name) ? e.getAttribute(name) : null;
            case "tag":
                return e.getTagName();
            case "text":
                StringBuilder text = new StringBuilder(e.getAttribute("text"));
                NodeList inner = e.getElementsByTagName("*");
                for (int i = 0; i < inner.getLength(); i++) {
                    text.append(((Element) inner.item(i)).getAttribute("text"));
                }
                return text.toString();
            default: // parent: its index, -1 for the document
                if (!(e.getParentNode() instanceof Element)) {
                    return -1;
                }
                nodes.add((Element) e.getParentNode());
                return nodes.size() - 1;
        }
    }

    /**
     * __style reads only the element's inline style attribute and resolves "inherit" through its
     * parents. A browser's getComputedStyle would also apply stylesheets and default values, so a
     * property set nowhere inline is absent here and getPropertyValue gives ''.
     */
    private static final String DOM = "var XPathResult = {ANY_TYPE: 0, ORDERED_NODE_ITERATOR_TYPE: 5, FIRST_ORDERED_NODE_TYPE: 9};"
            + "function __style(i, computed) {"
            + "  var s = {}, css = __dom('attr', i, 'style') || '';"
            + "  css.split(';').forEach(function (d) {"
            + "    var k = d.indexOf(':'); if (k < 0) return;"
            + "    var name = d.substring(0, k).trim(), value = d.substring(k + 1).trim();"
            + "    if (computed && value == 'inherit') { var p = __dom('parent', i); value = p < 0 ? '' : __style(p, true)[name]; }"
            + "    s[name] = value; s[name.replace(/-([a-z])/g, function (m, c) { return c.toUpperCase(); })] = value;"
            + "    if (name == 'float') s.cssFloat = value;"
            + "  });"
            + "  Object.defineProperty(s, 'getPropertyValue', {value: function (n) { return s[n] !== undefined ? s[n] : ''; }});"
            + "  return s;"
            + "}"
            + "function __el(i) {"
            + "  if (i < 0) return document;"
            + "  var e = {nodeType: 1, ownerDocument: document, __i: i, style: __style(i, false), textContent: __dom('text', i),"
            + "    tagName: String(__dom('attr', i, 'tagName') || __dom('tag', i)).toUpperCase(),"
            + "    getAttribute: function (n) { return __dom('attr', i, n); }};"
            + "  Object.defineProperty(e, 'parentNode', {get: function () { return __el(__dom('parent', i)); }});"
            + "  return e;"
            + "}"
            + "var document = {nodeType: 9, parentNode: null,"
            + "  defaultView: {getComputedStyle: function (e) { return __style(e.__i, true); }},"
            + "  evaluate: function (xpath) {"
            + "    var found = __dom('xpath', String(xpath)), k = 0;"
            + "    return {snapshotLength: found.length, snapshotItem: function (n) { return n < found.length ? __el(found[n]) : null; },"
            + "      singleNodeValue: found.length ? __el(found[0]) : null,"
            + "      iterateNext: function () { return k < found.length ? __el(found[k++]) : null; }};"
            + "  }};"
            + "document.documentElement = __el(__dom('root')[0]);";

    private void goHome() {
        String[] launcher = attributes.get("launcher").split("/");
        foregroundPackage = launcher[0];
        foregroundActivity = launcher[1];
        keyboard = false;
    }

    private void unfocus() {
        if (focused != null) {
            focused.setAttribute("focused", "false");
            focused = null;
        }
    }

    private boolean awake(String action) {
        if (on("screen_on") && !on("locked")) {
            return true;
        }
        log(action + " ignored: screen " + (on("screen_on") ? "locked" : "off"));
        return false;
    }

    private void refreshOnScreen() {
        Dimension d = screenSize();
        mark(nativeDump.getDocumentElement(), new Rectangle(0, 0, d.width, d.height));
        tabs.values().forEach(page -> mark(page.getDocumentElement(), new Rectangle(0, 0, d.width, d.height)));
    }

    /** onScreen: the bounds meet the screen and every scrollable ancestor's bounds. */
    private void mark(Element e, Rectangle clip) {
        Rectangle r = bounds(e);
        e.setAttribute("onScreen", String.valueOf(r.intersects(clip)));
        Rectangle inner = on(e, "scrollable") ? clip.intersection(r) : clip;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                mark((Element) n, inner);
            }
        }
    }

    private static Rectangle bounds(Element e) {
        return new Rectangle(number(e, "x"), number(e, "y"), number(e, "width"), number(e, "height"));
    }

    private static int number(Element e, String name) {
        return e.getAttribute(name).isEmpty() ? 0 : Integer.parseInt(e.getAttribute(name));
    }

    private static boolean on(Element e, String name) {
        return "true".equals(e.getAttribute(name));
    }

    private boolean on(String setting) {
        return "true".equals(settings.get(setting));
    }

    private static String describe(Element e) {
        return e.getTagName() + " '" + e.getAttribute("text") + "'";
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    private void log(String event) {
        log.add(time() + " " + event);
    }
}
