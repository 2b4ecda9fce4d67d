package com.torlelin.imagestudio.callback;

/**
 * Handed to an agent bridge with a request; the bridge answers through it.
 */
public interface Callback {
}
