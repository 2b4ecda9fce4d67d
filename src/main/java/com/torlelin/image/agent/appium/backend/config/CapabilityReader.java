/*
 * Turns a capabilities map into typed settings: optional strings, a report setup, Android or iOS
 * app launch info and the locator context to use. Each reader goes through two private helpers
 * that fall back to the option's default when the key is absent and swallow lookup errors. The
 * Android and iOS paths mirror each other: selectStrategy and getAppConfig look for Chrome-like
 * browsers and a package or activity, while selectStrategyFor and getBundleConfig look for Safari
 * and a bundle id. All members are static and no state is kept.
 */
package com.torlelin.image.agent.appium.backend.config;

import com.torlelin.image.agent.appium.backend.locator.ElementContext;
import com.torlelin.image.agent.appium.CapabilityOption;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class CapabilityReader {

    /**
     * Reads the key, or the option's default when the key is absent. A null value stays null; any
     * other value is true only if its text is "true" in any case, so "yes" or 1 give false. An
     * exception during lookup yields false rather than null.
     */
    private static Boolean getBooleanOption(Map<String, Object> capabilities, CapabilityOption option) {
        try {
            Object value = capabilities.getOrDefault(option.key, option.defaultValue);
            return value == null ? null : Boolean.valueOf(value.toString());
        } catch (Exception x) {
            return false;
        }
    }

    /**
     * Uses the same lookup as the boolean reader but returns the value's text; a missing key with
     * no default, or a failing lookup, gives null.
     */
    private static String getStringOption(Map<String, Object> capabilities, CapabilityOption option) {
        try {
            Object value = capabilities.getOrDefault(option.key, option.defaultValue);
            return value == null ? null : value.toString();
        } catch (Exception x) {
            return null;
        }
    }

    public static Optional<String> getProjectBaseDirectory(Map<String, Object> dc) {
        String value = getStringOption(dc, CapabilityOption.PROJECT_BASE_DIRECTORY);
        return value==null? Optional.empty() : Optional.of(value);
    }

    /**
     * Options exist only if the map holds a report format or directory key; the other field may
     * still come from its default or be null, and the test name is optional.
     */
    public static Optional<ReportOptions> getReportOptions(Map<String, Object> capabilities) {
        if (!capabilities.containsKey(CapabilityOption.REPORT_FORMAT.key) &&
            !capabilities.containsKey(CapabilityOption.REPORT_DIRECTORY.key)){
            return Optional.empty();
        }
        String reportFormat   = getStringOption(capabilities, CapabilityOption.REPORT_FORMAT);
        String reportDir      = getStringOption(capabilities, CapabilityOption.REPORT_DIRECTORY);
        String testName       = getStringOption(capabilities, CapabilityOption.TEST_NAME);
        return Optional.of(new ReportOptions(reportFormat,reportDir,testName));
    }

    /**
     * A missing option with no default counts as false, so callers always get a plain boolean.
     */
    public static final Function<Map<String,Object>,Boolean> dontGoHomeOnQuit = dc -> {
       Boolean b = getBooleanOption(dc, CapabilityOption.DONT_GO_HOME_ON_QUIT);
        return b==null ? false : b;
    };

    public static Optional<String> getOrientation(Map<String, Object> dc) {
        String value = getStringOption(dc, CapabilityOption.ORIENTATION);
        // Normalises case to a capital first letter, so "LANDSCAPE" and "landscape" both become
        // "Landscape".
        return value == null? Optional.empty() :Optional.of(StringUtils.capitalize(value.toLowerCase()));
    }

    public static Optional<String> getNvProfile(Map<String, Object> dc) {
        String value = getStringOption(dc, CapabilityOption.NV_PROFILE);
        return value == null? Optional.empty(): Optional.of(value);
    }

    /**
     * Compares keys to the known capability keys ignoring case but keeps the caller's key
     * spelling; entries with null values are dropped and the rest are stored as text.
     */
    public static Map<String,String> filterKnownCapabilities (Map<String,Object> map){
        Set<String> knownCapabilities = Arrays
            .stream(KnownCapability.values())
            .map(k -> k.key.toLowerCase())
            .collect(Collectors.toSet());

        Map<String,String> result = new HashMap<>();

        for (String key : map.keySet()) {
            if (knownCapabilities.contains(key.toLowerCase())) {
                Object obj = map.get(key);
                if (obj != null) {
                    result.put(key, obj.toString());
                }
            }
        }

        return result;
    }

    /**
     * Precedence: auto-webview set to true, then a Chrome-like browser name, then app
     * instrumentation, and native otherwise; the first two give the same web context.
     */
    public static ElementContext selectStrategy(final Map<String,Object> dc){
        Boolean autoWebview = getBooleanOption(dc, CapabilityOption.AUTO_WEBVIEW);

        if (autoWebview != null && autoWebview) {
            return ElementContext.androidWeb();

        } else if (isChromeBrowser(getStringOption(dc, CapabilityOption.BROWSER_NAME))) {
            return ElementContext.androidWeb();

        } else if (getBooleanOption(dc, CapabilityOption.INSTRUMENT_APP)) {
            return ElementContext.androidInstrumented();

        } else {
            return ElementContext.androidNative();
        }
    }

    /**
     * This is the iOS counterpart, with the same precedence as selectStrategy; the UIAutomation
     * flag is passed to every branch.
     */
    public static ElementContext selectStrategyFor(final Map<String,Object> dc, boolean uiAutomation){
        Boolean autoWebview = getBooleanOption(dc, CapabilityOption.AUTO_WEBVIEW);

        if (autoWebview != null && autoWebview) {
            return ElementContext.iosWeb(uiAutomation);

        } else if (isSafariBrowser(getStringOption(dc, CapabilityOption.BROWSER_NAME))) {
            return ElementContext.iosWeb(uiAutomation);

        } else if (getBooleanOption(dc, CapabilityOption.INSTRUMENT_APP)) {
            return ElementContext.iosInstrumented(uiAutomation);

        } else {
            return ElementContext.iosNative(uiAutomation);
        }
    }

    /**
     * True only when the automation name equals "UIAutomation" ignoring case; a missing name gives
     * false.
     */
    public static boolean isUiAutomation(final Map<String,Object> dc){
        return "UIAutomation".equalsIgnoreCase(getStringOption(dc, CapabilityOption.AUTOMATION_NAME));
    }

    private static boolean isChromeBrowser(final String browserName){
        // Matches "chrome", "chromium" or "browser" ignoring case; null never matches.
        return browserName != null &&
            Arrays.asList("chrome", "chromium", "browser").contains(browserName.toLowerCase());
    }

    private static boolean isSafariBrowser(final String browserName){
        return "safari".equalsIgnoreCase(browserName);
    }

    public static Optional<AndroidAppInfo> getAppConfig(final Map<String, Object> dc) {
        String app = getStringOption(dc, CapabilityOption.APP);
        boolean instrumentApp = getBooleanOption(dc, CapabilityOption.INSTRUMENT_APP);

        boolean fullReset = getBooleanOption(dc, CapabilityOption.FULL_RESET);
        boolean noReset = getBooleanOption(dc, CapabilityOption.NO_RESET);
        // A full reset with an app overrides no-reset: full reset true, app "a.apk" and no reset
        // true give no reset false; without an app the no-reset flag is kept.
        noReset = fullReset && app != null ? false : noReset;

        // The option is worded negatively, so stopping the app on reset is the default unless the
        // dont-stop option reads true.
        boolean stopAppOnReset = !getBooleanOption(dc, CapabilityOption.DONT_STOP_APP_ON_RESET);
        String appActivity = getStringOption(dc, CapabilityOption.APP_ACTIVITY);
        String appPackage = getStringOption(dc, CapabilityOption.APP_PACKAGE);

        String browserUrl = null;
        // A Chrome-like browser sets a placeholder URL, which alone is enough to produce app info
        // with no app, package or activity.
        if (isChromeBrowser(getStringOption(dc, CapabilityOption.BROWSER_NAME))) {
            browserUrl = "http://";
        }

        // Empty only when nothing names an app to launch or a browser to open.
        if (app == null && appActivity == null && appPackage == null && browserUrl == null) {
            return Optional.empty();
        } else {
            return Optional.of(new AndroidAppInfo(app, instrumentApp, fullReset, noReset,
                browserUrl, stopAppOnReset, appPackage, appActivity));
        }
    }

    public static Optional<WebAppInfo> getBundleConfig(final Map<String, Object> dc) {
        String app = getStringOption(dc,CapabilityOption.APP);
        boolean instrumentApp = getBooleanOption(dc,CapabilityOption.INSTRUMENT_APP);
        boolean fullReset = getBooleanOption(dc,CapabilityOption.FULL_RESET);
        boolean noReset = getBooleanOption(dc,CapabilityOption.NO_RESET);
        noReset = fullReset && app != null ? false : noReset;
        boolean stopAppOnReset = !getBooleanOption(dc, CapabilityOption.DONT_STOP_APP_ON_RESET);
        String bundleId = getStringOption(dc, CapabilityOption.BUNDLE_ID);

        String browserUrl = null;
        // Safari is the only browser name that sets the placeholder URL here, which by itself
        // makes the bundle config non-empty.
        if (isSafariBrowser(getStringOption(dc, CapabilityOption.BROWSER_NAME))) {
            browserUrl = "http://";
        }

        if (app == null && bundleId == null && browserUrl == null) {
            return Optional.empty();
        } else {
            return Optional.of(new WebAppInfo(app, instrumentApp, fullReset, noReset,
                browserUrl, stopAppOnReset, bundleId));
        }
    }

    public static String getAutomationName(Map<String, Object> desiredCapabilities){
        return getStringOption(desiredCapabilities, CapabilityOption.AUTOMATION_NAME);
    }
}
