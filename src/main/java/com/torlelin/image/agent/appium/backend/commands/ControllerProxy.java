/*
 * Creates a ControllerInterface proxy over a concrete Controller, using the controller's class
 * loader, so every call routes through ControllerInvocationHandler. The logger is shared with that
 * handler for its before and after traces.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.Controller;

import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerProxy {

    static Logger logger = LoggerFactory.getLogger(ControllerProxy.class);

    public static ControllerInterface createProxy(Controller controller) {
        return (ControllerInterface) Proxy.newProxyInstance(controller.getClass().getClassLoader(),
                new Class[]{ControllerInterface.class}, new ControllerInvocationHandler(controller));
    }

}
