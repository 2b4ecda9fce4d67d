/*
 * Immutable outcome of a command, made of a status code and a value. A success carries the
 * command's result, and every error carries a null value. The factory methods take the status from
 * ErrorCode, so callers never handle raw numbers.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.errors.ErrorCode;

@SuppressWarnings("WeakerAccess")
public class CommandResult {

    /**
     * 0 means success and 13 means an unknown error. Other values come from ErrorCode.statusCode.
     */
    public final int status;
    public final Object value;

    public CommandResult(int status, Object value) {
        this.status = status;
        this.value = value;
    }

    public static CommandResult success(Object value) {
        return new CommandResult(ErrorCode.SUCCESS.statusCode, value);
    }

    public static CommandResult unknownError() {
        return error(ErrorCode.UNHANDLED_ERROR);
    }

    public static CommandResult error(ErrorCode error) {
        return new CommandResult(error.statusCode, null);
    }
}
