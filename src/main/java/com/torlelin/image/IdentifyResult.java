/*
 * A shared result record whose fields are volatile, so writes from a search thread are seen by the
 * waiting thread without locking.
 */
package com.torlelin.image;

/**
 * What the search threads of one identification found. One object is shared by all of them; each
 * writes its findings into it.
 */
public class IdentifyResult {
    public volatile int elementCount;
    public volatile boolean completed;
    public volatile String error;
    public volatile ElementPosition position;

    /**
     * The position found, null while no search found the object.
     */
    public ElementPosition getMatch() {
        return position;
    }
}
