/*
 * Runs one native-element search on its own thread and writes the outcome into the IdentifyResult
 * it shares with the other search threads. The search builds a key=value selector from the complex
 * object's native selector for the device type, resolving variables through the project when one
 * is set. It then either counts matches or waits for the element, and stores a count or position
 * together with a completion flag, or an error message. A listener, when set, is told when the
 * thread starts and when it finishes.
 */
package com.torlelin.image;

import com.torlelin.image.agent.FileProxy;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.logging.LoggerProvider;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Search thread that looks for the complex object's native element on the device
 * and writes the outcome into the shared identify result.
 */
public class NativeSearchThread extends IdentifyThread {
    boolean ignoreRegion;
    /**
     * Starts true and is cleared only when the device call throws a NullPointerException, which is
     * recorded as "Instrumentation off".
     */
    boolean instrumented = true;

    public NativeSearchThread(UiHandler uiHandler, ComplexObject complexObject, BufferedImage screenShot,
                              Rectangle targetRegion, int index, boolean collectDebugInfo, IdentifyResult result,
                              boolean ignoreRegion, boolean forceIdentification, Rectangle zoomRegion, ProjectModel project, FileProxy fileProxy) {
        super(uiHandler, complexObject, screenShot, targetRegion, index,
                collectDebugInfo, result, forceIdentification,
                zoomRegion, project, fileProxy);
        this.ignoreRegion = ignoreRegion;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.threadStarted(this);
        }
        String selector = complexObject.getNativeSelector(uiHandler.getDeviceType());

        // Strips the prefix, so "xpath=//a" becomes "//a" before the selector key is prepended
        // below.
        if ((selector != null) && selector.startsWith("xpath=")) {
            selector = selector.substring("xpath=".length());
        }
        String selectorKey = complexObject.getNativeSelectorKey(uiHandler.getDeviceType());
        String selectorValue = selector;
        // Without a project, the selector is used unresolved.
        if (project != null) {
            selectorValue = project.getVariableResolver().resolve(selector);
        }
        // Java string concatenation turns a null key or value into the text "null" rather than
        // throwing, so a null selector yields something like "key=null".
        selector = selectorKey + "=" + selectorValue;
        if (countOnly) {

            try {
                result.elementCount = deviceClient.getElementCountInt("NATIVE", selector, targetRegion);
                // The completed flag is set only when the count call returns without throwing.
                result.completed = true;
            } catch (NullPointerException ignored) {
                result.error = "Instrumentation off";
                instrumented = false;
            } catch (Throwable t) {
                result.error = t.getMessage();
            }
        } else {
            try {
                // When ignoreRegion is set, the region argument is null and the same flag is also
                // passed as a later argument.
                Map<?, Object> nativeResult = deviceClient.waitForElementToAppear("NATIVE", selector, index, 10, ignoreRegion ? null : targetRegion, QueryType.NATIVE, false, null, false, ignoreRegion, this.zoomRegion);
                // A value under "pos" that is not an ElementPosition throws ClassCastException,
                // which the Throwable branch catches; a missing "pos" leaves the position null
                // while completed is still set.
                result.position = (ElementPosition) nativeResult.get("pos");
                result.completed = true;
            } catch (NullPointerException ignored) {
                result.error = "Instrumentation off";
                instrumented = false;
            } catch (Throwable t) {
                result.error = t.getMessage();
                // record the error and continue
            }
        }

        // log that this thread has finished
        if (result.error != null) {
            LoggerProvider.getLogger(getClass()).debug("Native finish with error: " + result.error);
        } else {
            LoggerProvider.getLogger(getClass()).debug("Native finish");
        }
        if (listener != null) {
            // Runs after the outcome has been written and logged, so the listener sees the final
            // result.
            listener.threadFinished(this, result);
        }
    }
}
