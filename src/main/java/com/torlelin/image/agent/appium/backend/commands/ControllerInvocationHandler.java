/*
 * Dispatches each call made on a ControllerInterface proxy to the same-named method of the wrapped
 * Controller. Each call is first logged through ControllerManager along with the controller's
 * client ID. Methods are looked up in a by-name table that is built once from the controller
 * class's declared methods, and an overload is chosen by argument count alone. Exceptions thrown
 * by the target method are unwrapped, so callers see the original exception.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.ControllerManager;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

class ControllerInvocationHandler implements InvocationHandler {

    private Controller controller;
    /**
     * Holds every overload declared directly on the controller's class, keyed by name; inherited
     * methods are not included.
     */
    private final Map<String, List<Method>> methodsByName;

    ControllerInvocationHandler(Controller controller) {
        this.controller = controller;
        var declaredMethods = controller.getClass().getDeclaredMethods();
        methodsByName = new ConcurrentHashMap<>();
        // merge starts each name with a singleton list, which cannot grow, so a repeated name
        // copies both lists into a new ArrayList.
        Arrays.stream(declaredMethods).forEach(m -> methodsByName.merge(m.getName(), Collections.singletonList(m), (list1, list2) -> {
            var list = Lists.newArrayList(list1);
            list.addAll(list2);
            return list;
        }));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = null;
        try {
            ControllerProxy.logger.trace("before method " + method.getName());
            var manager = ControllerManager.getInstance();
            @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
            List<String> argStrings = new ArrayList<>();
            if (args != null) {
                // The arguments become strings only for the call log; a null args array counts as
                // zero arguments.
                argStrings = Arrays.stream(args).map(String::valueOf).collect(Collectors.toList());
            }
            manager.logCall(controller, controller.getClientID(), method.getName(), argStrings);
            var methodList = methodsByName.get(method.getName());
            var argCount = argStrings.size();
            if (methodList != null) {
                var possibleMethod = Optional.<Method>empty();
                // The first overload with a matching parameter count wins and parameter types are
                // not compared; between equal-arity overloads, getDeclaredMethods order decides.
                for (var mtd : methodList) {
                    if (mtd.getParameterCount() == argCount) {
                        possibleMethod = Optional.of(mtd);
                        break;

                    }
                }
                var methodToRun = possibleMethod.orElseThrow(() -> new IllegalStateException("Can not find method " + method.getName() + " with " + argCount + " arguments"));
                return methodToRun.invoke(controller,args);
            } else {
                throw new IllegalStateException("Can not find method " + method.getName() + " with " + argCount + " arguments");
            }
        } catch (InvocationTargetException e) {
            // Rethrows the exception that the controller method itself threw, not the reflection
            // wrapper.
            throw e.getTargetException();
        } finally {
            ControllerProxy.logger.trace("after method " + method.getName());
        }
    }
}
