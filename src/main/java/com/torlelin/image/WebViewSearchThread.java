/*
 * Searches by selector through the device controller instead of by image: waitFor resolves project
 * variables, asks the controller to wait for the element in the named context and takes the
 * position from its reply. The hybrid subclass reuses waitFor with its own selector, query type
 * and region choice.
 */
package com.torlelin.image;

import com.torlelin.imagestudio.model.ProjectModel;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Looks for the complex object's web view selector through the device controller, in the zone
 * named by the context (the device's web view).
 */
public class WebViewSearchThread extends IdentifyThread {
    protected final String context;

    public WebViewSearchThread(UiHandler uiHandler, ComplexObject complexObject, BufferedImage screenShot, Rectangle targetRegion,
                               int index, boolean collectDebugInfo, IdentifyResult result, String contextName,
                               boolean forceIdentification, Rectangle zoomRegion, ProjectModel project) {
        super(uiHandler, complexObject, screenShot, targetRegion, index, collectDebugInfo, result, forceIdentification,
                zoomRegion, project, null);
        this.context = contextName;
    }

    @Override
    public void run() {
        runSearch(() -> waitFor(complexObject.getWebViewSelector(), QueryType.WEB, false));
    }

    /**
     * Waits for the selector, its ${variables} resolved through the project, to appear in the
     * context zone; with ignoreRegion the whole screen counts.
     */
    protected ElementPosition waitFor(String selector, QueryType queryType, boolean ignoreRegion) {
        if (project != null) {
            // Without a project the selector is sent unchanged.
            selector = project.getVariableResolver().resolve(selector);
        }
        // The target region is dropped when ignoreRegion is set, and the flag itself is passed on
        // as well.
        Map<?, Object> reply = deviceClient.waitForElementToAppear(context, selector, index, 10, ignoreRegion ? null : targetRegion,
                queryType, false, null, forceIdentification, ignoreRegion, zoomRegion);
        // A reply without a "pos" entry yields null, which runSearch records as not found.
        return (ElementPosition) reply.get("pos");
    }
}
