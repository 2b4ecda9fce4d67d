/*
 * The hybrid variant of the web view search: it reuses the parent's waitFor but sends the hybrid
 * selector, the HYBRID query type and the hybrid context. Unlike the web view search it can ignore
 * the target region and search the whole screen.
 */
package com.torlelin.image;

import com.torlelin.image.agent.FileProxy;
import com.torlelin.imagestudio.model.ProjectModel;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Looks for the complex object's hybrid selector (an application's embedded web view) through the
 * device controller, in the zone named by the hybrid context.
 */
public class HybridSearchThread extends WebViewSearchThread {
    private final boolean ignoreRegion;

    public HybridSearchThread(UiHandler uiHandler, ComplexObject complexObject, BufferedImage screenShot, Rectangle targetRegion,
                              int index, boolean collectDebugInfo, IdentifyResult result, boolean ignoreRegion,
                              boolean forceIdentification, Rectangle zoomRegion, ProjectModel project,
                              String hybridContext, FileProxy fileProxy) {
        // The hybrid context fills the parent's context slot, so waitFor queries that zone.
        super(uiHandler, complexObject, screenShot, targetRegion, index, collectDebugInfo, result, hybridContext,
                forceIdentification, zoomRegion, project);
        this.ignoreRegion = ignoreRegion;
    }

    @Override
    public void run() {
        // Runs through runSearch, so the listener and the shared result see it like any other
        // search.
        runSearch(() -> waitFor(complexObject.getHybridSelector(), QueryType.HYBRID, ignoreRegion));
    }
}
