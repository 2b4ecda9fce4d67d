/*
 * Each constant carries what a response needs: the numeric JSON Wire Protocol status for the body,
 * the HTTP status code and the default message. fromCode goes from a status number back to its
 * constant.
 */
package com.torlelin.image.agent.appium.backend.errors;

/**
 * The JSON Wire Protocol status codes the agent answers with, each with its HTTP status and text.
 */
public enum ErrorCode {
    SUCCESS(0, 200, "The command executed successfully."),
    NO_SUCH_SESSION(6, 404, "A session is either terminated or not started"),
    NO_SUCH_ELEMENT(7, 404, "An element could not be located on the page using the given search parameters."),
    UNIMPLEMENTED_COMMAND(9, 404, "The requested resource could not be found, or a request was received using an HTTP method that is not supported by the mapped resource."),
    UNHANDLED_ERROR(13, 500, "An unknown server-side error occurred while processing the command."),
    /**
     * TIMEOUT is the one constant answered with HTTP 408; the malformed-argument case uses 400 and
     * the lookup failures use 404.
     */
    TIMEOUT(21, 408, "An operation did not complete before its timeout expired."),
    SESSION_NOT_CREATED(33, 500, "A new session could not be created."),
    INVALID_ARGUMENT(61, 400, "The arguments passed to the command are either invalid or malformed."),
    UNABLE_TO_CAPTURE_SCREEN(63, 500, "A screen capture was made impossible.");

    public final int statusCode;
    public final int httpStatus;
    public final String message;

    ErrorCode(int statusCode, int httpStatus, String message) {
        this.statusCode = statusCode;
        this.httpStatus = httpStatus;
        this.message = message;
    }

    /**
     * The constant with the given protocol status, or null for a status the agent does not know.
     */
    public static ErrorCode fromCode(int statusCode) {
        // A linear scan over values(); the status codes are distinct, so at most one constant
        // matches, and callers must handle the null that an unknown status such as 12 gives.
        for (ErrorCode errorCode : values()) {
            if (errorCode.statusCode == statusCode) {
                return errorCode;
            }
        }
        return null;
    }
}
