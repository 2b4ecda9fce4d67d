/*
 * Base of the search threads: it keeps the inputs of one search, and runSearch wraps a subclass's
 * search so the listener hears start and finish and the shared result receives the outcome. A
 * listener must be set before start, as TaskGroup.add does, because runSearch reads it on the new
 * thread. The UI handler is also kept as a Controller, which subclasses use to query the device.
 */
package com.torlelin.image;

import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.FileProxy;
import com.torlelin.imagestudio.model.ProjectModel;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

/**
 * One search of ImageIdentifier for a complex object, run in its own thread; it writes what it
 * finds into the result shared by all searches of the identification.
 */
public abstract class IdentifyThread extends Thread {

    /**
     * Told when a search thread starts and when it finishes (on every path).
     */
    public interface Listener {
        void threadStarted(IdentifyThread thread);

        void threadFinished(IdentifyThread thread, IdentifyResult result);
    }

    /**
     * Set by TaskGroup.add; null means no callbacks.
     */
    protected Listener listener;
    protected final ComplexObject complexObject;
    protected final UiHandler uiHandler;
    protected final Controller deviceClient;
    protected final ProjectModel project;
    protected final IdentifyResult result;
    protected final BufferedImage screenShot;
    protected final Rectangle targetRegion;
    protected final int index;
    protected final boolean forceIdentification;
    protected final Rectangle zoomRegion;
    protected boolean countOnly;

    protected IdentifyThread(UiHandler uiHandler, ComplexObject complexObject, BufferedImage screenShot, Rectangle targetRegion,
                             int index, boolean collectDebugInfo, IdentifyResult result, boolean forceIdentification,
                             Rectangle zoomRegion, ProjectModel project, FileProxy fileProxy) {
        // Names the thread after subclass and object, such as "ImageSearchThread Login", for logs.
        setName(getClass().getSimpleName() + " " + complexObject.getName());
        // Daemon threads do not keep the process alive when a wait gives up on them.
        setDaemon(true);
        this.uiHandler = uiHandler;
        // The handler must also implement Controller, or construction fails with
        // ClassCastException.
        this.deviceClient = (Controller) uiHandler;
        this.complexObject = complexObject;
        this.screenShot = screenShot;
        this.targetRegion = targetRegion;
        this.index = index;
        this.result = result;
        this.forceIdentification = forceIdentification;
        this.zoomRegion = zoomRegion;
        this.project = project;
    }

    /**
     * Runs one search between the listener's start and finish calls: a position found goes into the
     * result, a miss or a failure into its error.
     */
    protected void runSearch(Callable<ElementPosition> search) {
        if (listener != null) {
            listener.threadStarted(this);
        }
        try {
            ElementPosition position = search.call();
            if (position != null) {
                // The position is written before completed, so a reader that sees completed true
                // also sees the position.
                result.position = position;
                result.completed = true;
            } else {
                // A miss and a failure only write error; the last failing thread's message wins,
                // and a position set by another thread is left alone.
                result.error = complexObject.getName() + " was not found";
            }
        } catch (Throwable t) {
            // Throwable is caught so that threadFinished is always reached and waitForResult can
            // stop waiting; the message may be null.
            result.error = t.getMessage();
        }
        if (listener != null) {
            listener.threadFinished(this, result);
        }
    }
}
