/*
 * Builds the Android locator strings. Every WebDriver strategy but CSS and XPATH becomes an xpath
 * that tests the attribute names of both the native dump and the web view, so one expression works
 * in either zone. Client attribute names are also mapped onto dump names. The zone comes from the
 * Device given at construction, and only the mapping of "name" depends on it.
 */
package com.torlelin.image.agent.appium.backend.locator;

/**
 * The Android strategy, for the native dump (resource-id, content-desc, class, text) and the web
 * view (id, name, tagName, text).
 */
class AndroidLocatorStrategy extends BaseStrategy implements LocatorStrategy {

    AndroidLocatorStrategy(Device device) {
        // Android never uses the UIAutomation naming, so the flag is always false here.
        super(device, false);
    }

    @Override
    public Attribute mapAttribute(AttributeQuery query) {
        // Names are matched ignoring case. Unmapped names pass through in their original spelling.
        switch (query.name.toLowerCase()) {
            case "name":
                // In the native dump the name lives in content-desc; in the web view the DOM name
                // attribute is kept.
                return AttributeMapper.forName(isNative() ? "content-desc" : "name");
            case "contentdescription":
                return AttributeMapper.forName("content-desc");
            case "resourceid":
                return AttributeMapper.forName("resource-id");
            case "displayed":
            case "visible":
                return AttributeMapper.forName("onScreen");
            case "classname":
            case "type":
                return getTypeAttribute();
            default:
                return AttributeMapper.forName(query.name);
        }
    }

    @Override
    public Attribute getTypeAttribute() {
        return fallbackTypeAttribute;
    }

    @Override
    public ResolvedLocator toLocator(Locator spec) {

        final String v = spec.value;
        final String literal = XPathBuilder.literal(v);

        switch (spec.type) {
            case ID:
                // resource-id in the native dump, id in the web view.
                return ResolvedLocator.ofXpath(String.format("//*[@resource-id=%s or @id=%s]", literal, literal));
            case ACCESSIBILITY_ID:
                return ResolvedLocator.ofXpath(String.format("//*[@content-desc=%s]", literal));
            case CLASS_NAME:
                return ResolvedLocator.ofXpath(String.format("//*[@class=%s]", literal));
            case TAG_NAME:
                return ResolvedLocator.ofXpath(String.format("//*[@class=%s or @tagName=%s]", literal, literal));
            case NAME:
                return ResolvedLocator.ofXpath(String.format("//*[@text=%s or @content-desc=%s or @name=%s]", literal, literal, literal));
            case LINK_TEXT:
                return ResolvedLocator.ofXpath(String.format("//*[@text=%s]", literal));
            case PARTIAL_LINK_TEXT:
                return ResolvedLocator.ofXpath(String.format("//*[contains(@text,%s)]", literal));
            case CSS:
                // CSS is passed through in single quotes without escaping, so button.ok becomes
                // 'button.ok', and ResolvedLocator names it css.
                return ResolvedLocator.ofCss(String.format("'%s'", v));
            case XPATH:
                // XPATH values are used exactly as given and are not run through literal.
                return ResolvedLocator.ofXpath(v);
            default:
                // Reached only by a LocatorType that this switch does not list; the client's type
                // and value are kept, and ResolvedLocator labels them xpath.
                return ResolvedLocator.ofLocatorSpec(spec);
        }
    }

    @Override
    public ElementContext copyStrategy() {
        // The copy shares the same Device, whose fields are final.
        return new AndroidLocatorStrategy(device);
    }

    @Override
    public Object clone() {
        // clone builds a new strategy through the constructor rather than through Object.clone.
        return copyStrategy();
    }
}
