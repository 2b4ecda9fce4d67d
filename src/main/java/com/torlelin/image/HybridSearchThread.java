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

    public HybridSearchThread(UiHandler controller, ComplexObject co, BufferedImage screenShot, Rectangle targetRegion,
                              int selectorID, boolean collectDebugInfo, IdentifyResult result, boolean ignoreRegion,
                              boolean forceIdentification, Rectangle zoomRegion, ProjectModel engine,
                              String hybridContext, FileProxy fileProxy) {
        super(controller, co, screenShot, targetRegion, selectorID, collectDebugInfo, result, hybridContext,
                forceIdentification, zoomRegion, engine);
        this.ignoreRegion = ignoreRegion;
    }

    @Override
    public void run() {
        runSearch(() -> waitFor(complexObject.getHybridSelector(), QueryType.HYBRID, ignoreRegion));
    }
}
