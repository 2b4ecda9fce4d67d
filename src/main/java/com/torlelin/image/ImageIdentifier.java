package com.torlelin.image;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.FileProxy;
import com.torlelin.imagestudio.model.ProjectModel;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

/**
 * Identifies an element on the current screen. Depending on what the complex object
 * supports and on the device type, image, web view, native and hybrid search threads
 * are started and their outcome is collected in one result.
 */

public class ImageIdentifier {
    private static Logger _log = Logger.getLogger(ImageIdentifier.class);

    public ImageIdentifier() { }

    /**
     * Searches a complex object on the current screen.
     * <p>
     * In async mode the native and hybrid searches run first; the image searches
     * only run when those found nothing. Otherwise all searches run together.
     *
     * @param repository          The repository the complex object is looked up in.
     * @param controller          The handler of the device under test.
     * @param path                The path of the complex object.
     * @param name                The name of the complex object.
     * @param screenShot          The screen in which the complex object is to be found.
     * @param targetRegion        The region to search in.
     * @param index               The index of the match to pick when several exist.
     * @param collectDebugInfo    Whether debug information is collected.
     * @param timeoutMillis       The search timeout in msec.
     * @param asyncMode           The operation in async mode.
     * @param ignoreRegion        If true, the native search does not restrict itself to the target region.
     * @param contextName         The context name for the web view search.
     * @param forceIdentification If true, forces the search in the specified region.
     * @param zoomRegion          The zoom region passed to the search threads.
     * @param project             The project model passed to the search threads.
     * @param hybridContext       The context for the hybrid search.
     * @param fileProxy           The file proxy passed to the native and hybrid searches.
     * @return The IdentifyResult object that holds the result.
     */
    public IdentifyResult identify(ComplexObjectRepository repository, UiHandler controller, String path, String name, BufferedImage screenShot, Rectangle targetRegion, int index
            , boolean collectDebugInfo, long timeoutMillis, boolean asyncMode, boolean ignoreRegion, String contextName,
                                   boolean forceIdentification, Rectangle zoomRegion, ProjectModel project, String hybridContext, FileProxy fileProxy) {

        long s = System.currentTimeMillis();
        _log.debug("(" + (System.currentTimeMillis() - s) + ") start identify");
        TaskGroup tasks = new TaskGroup();
        TaskGroup zoomTasks = new TaskGroup();

        // Outside async mode both names refer to one group, so the image searches start and are
        // waited for together with native and hybrid.
        if (!asyncMode) {
            zoomTasks = tasks;
        }
        ComplexObject co = repository.getComplexObject(path, name);
        // One result object is shared by every search thread; each writes its findings into it.
        IdentifyResult result = new IdentifyResult();

        if (co == null) {
            throw new RuntimeException("No complex object was found: " + path + "\\" + name);
        }

        IdentifyThread imageThread = null;
        // Image and web view searches need a screenshot and are skipped without one; native and
        // hybrid searches are not.
        if (co.hasImageElement() && (screenShot != null)) {
            imageThread = new ImageSearchThread(controller, co, screenShot, targetRegion, index,
                    collectDebugInfo, result, forceIdentification, zoomRegion);
            zoomTasks.add(imageThread);
        }

        IdentifyThread webViewThread = null;
        if (co.hasWebViewElement() && (screenShot != null)) {
            webViewThread = new WebViewSearchThread(controller, co, screenShot, targetRegion, index,
                    collectDebugInfo, result, contextName, forceIdentification, zoomRegion, project);
            zoomTasks.add(webViewThread);
        }

        NativeSearchThread nativeThread = null;
        // A native search runs only when the object has a native element for the device type in
        // use; IOS and IOS_APP both count as iOS.
        if ((co.hasAndroidNativeElement() && (controller.getDeviceType() == DeviceType.ANDROID)) ||
                (co.hasIosNativeElement() && (controller.getDeviceType() == DeviceType.IOS || controller.getDeviceType() == DeviceType.IOS_APP)) ||
                (co.hasBlackBerryNativeElement() && controller.getDeviceType() == DeviceType.BB) ||
                (co.hasWp8NativeElement() && controller.getDeviceType() == DeviceType.WP8)) {

            nativeThread = new NativeSearchThread(controller, co, screenShot,
                    targetRegion, index, collectDebugInfo, result, ignoreRegion, forceIdentification, zoomRegion, project, fileProxy);
            tasks.add(nativeThread);
        }


        IdentifyThread hybridThread = null;
        // Hybrid search covers ANDROID, IOS, IOS_APP and WP8, but not BB.
        if (co.hasHybridElement() && (controller.getDeviceType() == DeviceType.ANDROID || controller.getDeviceType() == DeviceType.IOS ||
                controller.getDeviceType() == DeviceType.IOS_APP || controller.getDeviceType() == DeviceType.WP8)) {

            hybridThread = new HybridSearchThread(controller, co, screenShot,
                    targetRegion, index, collectDebugInfo, result, ignoreRegion, forceIdentification, zoomRegion, project, hybridContext, fileProxy);
            tasks.add(hybridThread);
        }

        // native and hybrid searches (outside async mode the image searches too)
        if (tasks.hasTasks()) {
            // start the threads
            tasks.startAll();
            if (asyncMode) {
                // The time limit is at least 60000 ms: a timeout of 5000 gives a limit of 60000, one
                // of 90000 a limit of 90000. waitForResult returns earlier on a match or once
                // every search has finished.
                tasks.waitForResult(Math.max(timeoutMillis, 60000L), result);
            } else {
                // wait for the above threads
                tasks.joinAll(timeoutMillis);
                // After joinAll, native and hybrid each get up to 20000 ms more, so the worst case
                // is the timeout plus 40000 ms. An interrupt only ends that wait early.
                if (nativeThread != null) {
                    long t = System.currentTimeMillis();
                    try {
                        nativeThread.join(20000);
                    } catch (InterruptedException ignored) {
                    }
                    _log.debug("Native delay: " + (System.currentTimeMillis() - t));
                }
                if (hybridThread != null) {
                    long t = System.currentTimeMillis();
                    try {
                        hybridThread.join(20000);
                    } catch (InterruptedException ignored) {
                    }
                    _log.debug("Hybrid delay: " + (System.currentTimeMillis() - t));
                }
            }

            // Outside async mode this always returns, so the shared group is never started a
            // second time below. In async mode a miss falls through to the image searches.
            if ((result.getMatch() != null) || !asyncMode) {
                return result;
            }
        }

        // image searches, run separately in async mode
        if (zoomTasks.hasTasks()) {

            // start the threads
            zoomTasks.startAll();
            // The image searches wait the plain timeout, without the 60000 ms floor used above.
            zoomTasks.waitForResult(timeoutMillis, result);
        }

        return result;

    }
}
