/*
 * Picks the command factory for a session's platform. Both tables are DefaultCommandFactory
 * instances bound to the given controller. The non-Android table rewrites five commands into their
 * bundle/URL counterparts before delegating, and passes every other command through unchanged.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.Controller;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The command tables per platform. Android sessions use the default table; other platforms run
 * the session and app commands in their bundle/URL form.
 */
public final class ActionCallbacks {

    /**
     * Maps each command to its replacement: on a non-Android session, NEW_SESSION is created as
     * NEW_SESSION_WITH_CHECKS, LAUNCH_APP as LAUNCH_WEB_APP, and so on.
     */
    private static final Map<AppiumCommand, AppiumCommand> NON_ANDROID_COMMANDS = ImmutableMap.of(
            AppiumCommand.NEW_SESSION, AppiumCommand.NEW_SESSION_WITH_CHECKS,
            AppiumCommand.LAUNCH_APP, AppiumCommand.LAUNCH_WEB_APP,
            AppiumCommand.CLOSE_APP, AppiumCommand.CLOSE_WEB_APP,
            AppiumCommand.RESET_APP, AppiumCommand.RESET_WEB_APP,
            AppiumCommand.BACKGROUND_APP, AppiumCommand.BACKGROUND_WEB_APP);

    private ActionCallbacks() {
    }

    public static ActionCallback forAndroid(Controller controller) {
        return new DefaultCommandFactory(controller);
    }

    public static ActionCallback forNonAndroid(Controller controller) {
        return new DefaultCommandFactory(controller) {
            @Override
            public Command createCommand(AppiumCommand command, ImmutableMap<String, Object> params) {
                // ActionCallback's default execute calls this overload, so commands run through
                // execute or run are rewritten as well.
                return super.createCommand(NON_ANDROID_COMMANDS.getOrDefault(command, command), params);
            }
        };
    }
}
