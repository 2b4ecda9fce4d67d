/*
 * Builds commands by reflection and wires each one with a proxied controller, the current session
 * store, its parameters and the factory itself. Until setSessionStore supplies a store, only
 * SessionSetup and its subclasses can be created. reset clears the store, which brings that rule
 * back.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.appium.backend.commands.session.SessionSetup;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.session.SessionStore;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Constructor;

abstract class BaseCommandFactory implements ActionCallback {

    private final ControllerInterface controller;
    private SessionStore sessionStore = null;

    protected BaseCommandFactory(Controller controller) {
        // Every controller call made by the commands goes through ControllerInvocationHandler,
        // which logs the call before dispatching it.
        this.controller = ControllerProxy.createProxy(controller);
    }

    protected Command createCommand(Class<? extends BaseCommand> cls, ImmutableMap<String, Object> params) {
        if (sessionStore == null && !SessionSetup.class.isAssignableFrom(cls)) {
            throw new STAppiumException(ErrorCode.SESSION_NOT_CREATED);
        }
        // Only the first public constructor is used and it is given no arguments; any failure to
        // instantiate is rethrown as IllegalStateException.
        Constructor[] constructors = cls.getConstructors();
        BaseCommand cmd = null;
        try {
            cmd = (BaseCommand) constructors[0].newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (cmd == null) {
            return null;
        }
        cmd.setController(controller);
        cmd.setSessionStore(sessionStore);
        cmd.setParams(params);
        cmd.setCommandFactory(this);
        return cmd;
    }

    @Override
    public Command createCommand(AppiumCommand command) {
        // A command created without params gets an empty immutable map.
        return createCommand(command, ImmutableMap.of());
    }

    @Override
    public void reset() {
        sessionStore = null;
    }

    @Override
    public void setSessionStore(SessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }
}
