/*
 * The command factory of one session. createCommand builds a Command bound to the session's
 * controller and store. The default execute and run create a command and run it at once, wrapping
 * its result in an Execution. setSessionStore attaches a session, and reset detaches it.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.session.SessionStore;
import com.google.common.collect.ImmutableMap;

/**
 * The command table of one session: creates its commands bound to its controller and store.
 */
public interface ActionCallback {

    Command createCommand(AppiumCommand command);

    Command createCommand(AppiumCommand command, ImmutableMap<String, Object> params);

    void setSessionStore(SessionStore sessionStore);

    /**
     * Forgets the session store, so only session setup commands can be created again.
     */
    void reset();

    /**
     * Creates a new command on every call and executes it on the calling thread. An exception from
     * creation or execution propagates to the caller.
     */
    default Execution execute(AppiumCommand command, ImmutableMap<String, Object> params) {
        return new Execution(createCommand(command, params).execute());
    }

    default Execution run(AppiumCommand command, ImmutableMap<String, Object> params) {
        // run only forwards to execute, so overriding execute changes both.
        return execute(command, params);
    }

    /**
     * The outcome of a command run through the table.
     */
    final class Execution {
        private final CommandResult result;

        Execution(CommandResult result) {
            this.result = result;
        }

        public CommandResult getResult() {
            return result;
        }

        /**
         * Returns the same object as getResult.
         */
        public CommandResult getResponse() {
            return result;
        }
    }
}
