/*
 * Unchecked exception carrying an ErrorCode. BaseCommand.execute turns it into an error result
 * with that code's status, and getMessage returns the code's message.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.errors.ErrorCode;

@SuppressWarnings("serial")
public class STAppiumException extends RuntimeException {

    public final ErrorCode error;

    public STAppiumException(ErrorCode error) {
        this.error = error;
    }

    public static STAppiumException newNoSuchElementException() {
        return new STAppiumException(ErrorCode.NO_SUCH_ELEMENT);
    }

    @Override
    public String getMessage() {
        return error.message;
    }
}
