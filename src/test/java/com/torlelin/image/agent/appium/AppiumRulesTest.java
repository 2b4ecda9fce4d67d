/*
 * Checks, without starting a server, the rules behind the HTTP layer: building a device query from
 * capabilities, stripping the vendor prefix from capability keys, turning a strategy and value
 * into a locator string for each platform context, converting XPath between iOS automation modes,
 * and looking up error codes and network masks by number.
 */
package com.torlelin.image.agent.appium;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityNormalizer;
import com.torlelin.image.agent.appium.backend.commands.deviceactions.NetworkType;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.locator.AttributeMapper;
import com.torlelin.image.agent.appium.backend.locator.ElementContext;
import com.torlelin.image.agent.appium.backend.locator.Locator;
import com.torlelin.image.agent.appium.backend.locator.XPathBuilder;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppiumRulesTest {

    @Test
    void deviceQueryJoinsGivenCapabilitiesAndIsBlankWithoutThem() {
        Map<String, Object> caps = new HashMap<>();
        caps.put("platformName", "Android");
        caps.put("appium:udid", "emu-1");
        caps.put("deviceName", "Pixel");
        caps.put("platformVersion", "13");
        caps.put("app", "x.apk");
        // Clauses follow the order os, serial, name, version; "appium:udid" counts as the udid,
        // the version uses starts-with so "13" matches any 13.x, and "app" adds nothing.
        assertEquals("@os='android' and @serialnumber='emu-1' and @name='Pixel' and starts-with(@version, '13')",
                new DeviceQueryBuilder(caps).buildQuery());
        // A blank udid is skipped, leaving only the OS clause.
        assertEquals("@os='ios'", new DeviceQueryBuilder(Map.of("platformName", "iOS", "udid", " ")).buildQuery());
        // With no device capabilities the query is an empty string.
        assertEquals("", new DeviceQueryBuilder(Map.of("app", "x.apk")).buildQuery());
    }

    @Test
    void normalizeStripsVendorPrefixIntoNewMutableMap() {
        Map<String, Object> caps = Map.of("appium:app", "a.apk", "noReset", true);
        Map<String, Object> normalized = CapabilityNormalizer.normalize(caps);
        assertEquals(Map.of("app", "a.apk", "noReset", true), normalized);
        // put must succeed, showing the result is a new mutable map even though the input was
        // Map.of; a null input gives an empty map.
        normalized.put("bundleId", "b");
        assertTrue(CapabilityNormalizer.normalize(null).isEmpty());
    }

    private static String locate(ElementContext context, String using, String value) {
        return context.resolve(Locator.of(using, value)).toLocatorString();
    }

    @Test
    void androidStrategyUsesAndroidDumpAttributes() {
        ElementContext nativeContext = ElementContext.androidNative();
        // In the Android native context, id matches resource-id or id, name tries text,
        // content-desc and name in turn, and a CSS selector passes through quoted.
        assertEquals("xpath=//*[@resource-id='ok' or @id='ok']", locate(nativeContext, "id", "ok"));
        assertEquals("xpath=//*[@content-desc='ok']", locate(nativeContext, "accessibility id", "ok"));
        assertEquals("xpath=//*[@text='ok' or @content-desc='ok' or @name='ok']", locate(nativeContext, "name", "ok"));
        assertEquals("xpath=//*[contains(@text,'o')]", locate(nativeContext, "partial link text", "o"));
        assertEquals("css='a.b'", locate(nativeContext, "css selector", "a.b"));
        // Public attribute names map to dump attributes: Name to content-desc, type to class,
        // displayed to onScreen.
        assertEquals("content-desc", nativeContext.getAttribute(AttributeMapper.query("Name")).name);
        assertEquals("class", nativeContext.getAttribute(AttributeMapper.query("type")).name);
        assertEquals("onScreen", nativeContext.getAttribute(AttributeMapper.query("displayed")).name);
        ElementContext web = ElementContext.androidWeb();
        assertEquals("name", web.getAttribute(AttributeMapper.query("name")).name);
        assertFalse(web.isNative());
        assertEquals("WEB", web.getInfo().zone);
        // A copied native strategy keeps the NATIVE zone.
        assertEquals("NATIVE", nativeContext.copyStrategy().getInfo().zone);
        // An iOS-only strategy is rejected when the locator is built.
        assertThrows(IllegalArgumentException.class, () -> Locator.of("-ios predicate", "x"));
    }

    @Test
    void iosStrategyDependsOnAutomationMode() {
        ElementContext xcui = ElementContext.iosNative(false);
        ElementContext uia = ElementContext.iosNative(true);
        // Under XCUITest a class name matches class or XCElementType; under UIAutomation only
        // class.
        assertEquals("xpath=//*[@class='Button' or @XCElementType='Button']", locate(xcui, "class name", "Button"));
        assertEquals("xpath=//*[@class='Button']", locate(uia, "class name", "Button"));
        assertEquals("XCElementType", xcui.getAttribute(AttributeMapper.query("type")).name);
        assertEquals("class", ElementContext.iosInstrumented(false).getAttribute(AttributeMapper.query("type")).name);
        // In UIAutomation mode an XCUIElementType tag is rewritten to its UIA form; in XCUITest
        // mode it is kept.
        assertEquals("xpath=//UIAButton[@text='Go']", locate(uia, "xpath", "//XCUIElementTypeButton[@text='Go']"));
        assertEquals("xpath=//XCUIElementTypeButton", locate(xcui, "xpath", "//XCUIElementTypeButton"));
        // Only the tag is converted; the quoted attribute value 'UIAx' is left as it is.
        assertEquals("//XCUIElementTypeButton[@a='UIAx']", XPathBuilder.convert(true, true, "//UIAButton[@a='UIAx']"));
        // Double-quoted XPath literals are turned into single-quoted ones.
        assertEquals("//a[@id='x']", XPathBuilder.escapeXPath("//a[@id=\"x\"]"));
    }

    @Test
    void errorCodesAndNetworkMasksAreLookedUpByNumber() {
        assertEquals(ErrorCode.SESSION_NOT_CREATED, ErrorCode.fromCode(33));
        assertEquals(404, ErrorCode.fromCode(6).httpStatus);
        // An unknown code gives null rather than an exception.
        assertNull(ErrorCode.fromCode(99));
        // Mask 6 maps to ALL, 4 to the mobile_data entry, and 3 matches no type and throws.
        assertEquals(NetworkType.ALL, NetworkType.fromBitMask(6));
        assertEquals("mobile_data", NetworkType.fromBitMask(4).keyName);
        assertThrows(IllegalArgumentException.class, () -> NetworkType.fromBitMask(3));
    }
}
