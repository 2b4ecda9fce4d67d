/*
 * Maps generic attribute names and locator types onto iOS element attributes, mostly by building
 * XPath queries. The UIAutomation flag and whether the app is instrumented change the type
 * attribute, and the flag also changes class-name queries. Copies keep the same device and flag.
 */
package com.torlelin.image.agent.appium.backend.locator;

class IosLocatorStrategy extends BaseStrategy implements LocatorStrategy {

    IosLocatorStrategy (Device device, boolean uiAutomation){
        super(device,uiAutomation);
    }

    @Override
    public Attribute mapAttribute(AttributeQuery query){
        // Names match ignoring case; unmatched names pass through unchanged, so "Label" maps to
        // accessibilityLabel but "Enabled" stays "Enabled".
        switch(query.name.toLowerCase()){
            case "visible":
                return AttributeMapper.forName("onScreen");
            case "label":
                return AttributeMapper.forName("accessibilityLabel");
            case "name":
                return AttributeMapper.forName("text");
            case "value":
                return AttributeMapper.forName("placeholder");
            case "type":
                // Same choice as getTypeAttribute: the fallback type attribute under UIAutomation
                // or an instrumented app, the native one otherwise.
                return uiAutomation || isInstrumented() ? fallbackTypeAttribute : nativeTypeAttribute;
            default:
                return AttributeMapper.forName(query.name);
        }
    }

    @Override
    public Attribute getTypeAttribute(){
        return uiAutomation || isInstrumented() ? fallbackTypeAttribute : nativeTypeAttribute;
    }

    @Override
    public ResolvedLocator toLocator(Locator spec){

        final String v = spec.value;
        // Built once from the raw value and shared by every XPath branch; the CSS branch uses the
        // raw value instead.
        final String literal = XPathBuilder.literal(v);

        switch(spec.type){
            case ID:
                // An ID matches either the accessibility label or the placeholder attribute.
                return ResolvedLocator.ofXpath(String.format("//*[@accessibilityLabel=%s or @placeholder=%s]",literal,literal));
            case ACCESSIBILITY_ID:
                return ResolvedLocator.ofXpath(String.format("//*[@accessibilityLabel=%s]",literal));
            case CLASS_NAME:
                if (uiAutomation) {
                    return ResolvedLocator.ofXpath(String.format("//*[@class=%s]", literal));
                } else {
                    // Outside UIAutomation the class name may also match the element type
                    // attribute.
                    return ResolvedLocator.ofXpath(String.format("//*[@class=%s or @XCElementType=%s]", literal ,literal));
                }
            case TAG_NAME:
                return ResolvedLocator.ofXpath(String.format("//*[@class=%s]",literal));
            case NAME:
                return ResolvedLocator.ofXpath(String.format("//*[@text=%s or @content-desc=%s]",literal,literal));
            case LINK_TEXT:
                return ResolvedLocator.ofXpath(String.format("//*[@text=%s]",literal));
            case PARTIAL_LINK_TEXT:
                return ResolvedLocator.ofXpath(String.format("//*[contains(@text,%s)]",literal));
            case CSS:
                // Unlike the XPath branches, the raw value rather than the literal goes between
                // single quotes.
                return ResolvedLocator.ofCss(String.format("'%s'",v));
            case XPATH:
                // A full XPath is passed through the converter with the UIAutomation flag rather
                // than used as written.
                return ResolvedLocator.ofXpath(XPathBuilder.convert(uiAutomation,false,v));
            default:
                // Any other locator type is passed on unresolved.
                return ResolvedLocator.ofLocatorSpec(spec);
        }
    }

    @Override
    public ElementContext copyStrategy(){
        return new IosLocatorStrategy(device,uiAutomation);
    }

    @Override
    public Object clone() {
        return copyStrategy();
    }
}
