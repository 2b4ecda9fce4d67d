/*
 * Maps an AppiumCommand to the command class it names, and builds that class through the base
 * factory's session check and wiring.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.Controller;
import com.google.common.collect.ImmutableMap;

class DefaultCommandFactory extends BaseCommandFactory {

    DefaultCommandFactory(Controller controller) {
        super(controller);
    }

    @Override
    public Command createCommand(AppiumCommand command, ImmutableMap<String, Object> params) {
        return createCommand(command.commandClass, params);
    }

}
