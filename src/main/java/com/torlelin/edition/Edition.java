/*
 * Two process-wide edition switches, plain mutable statics without synchronization, that decide
 * which features the agent loads.
 */
package com.torlelin.edition;

public final class Edition {
    /**
     * The add-in needs a Windows host program that is not here; without it the add-in handler is not loaded.
     */
    public static boolean qtpUnavailable = true;
    /**
     * The restricted edition that serves JSON Wire Protocol clients only; off in this build.
     */
    public static boolean appiumStudio = false;

    private Edition() {
    }
}
