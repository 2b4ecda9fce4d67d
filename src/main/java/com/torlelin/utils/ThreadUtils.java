/*
 * Offers a sleep that callers need not wrap in try/catch. Setting the interrupt flag again lets
 * code after the call still notice the interrupt.
 */
package com.torlelin.utils;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Sleeps without throwing; an interrupt ends the sleep early and keeps the thread's
     * interrupted flag.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
