/*
 * An unchecked exception that carries one of three failure kinds as an int code next to its
 * message and cause.
 */
package com.torlelin.image.agent;

/**
 * A failure of an agent call, with the kind of failure as its code.
 */
@SuppressWarnings("serial")
public class InternalException extends RuntimeException {
    public static final int INTERNAL_ERROR = 1;
    public static final int DEVICE_INTERACTION = 2;
    public static final int USER_INPUT_ERROR = 3;

    private final int code;

    /**
     * cause may be null, as in RawImageDecoder, where no underlying exception exists.
     */
    public InternalException(Throwable cause, String message, int code) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
