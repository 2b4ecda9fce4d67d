/*
 * Runs one command: it reads inputs from a parameter map, works against a controller and a session
 * store in doExecute, and reports the outcome through execute. A factory injects the controller,
 * session store, params and itself through the setters before execute is called. doExecute records
 * any return value with setResult. execute wraps that value in a successful CommandResult, or
 * turns a thrown exception into an error result.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.session.SessionStore;
import com.google.gson.Gson;

import java.util.Base64;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.apache.log4j.Logger;

public abstract class BaseCommand implements Command {
    protected static Logger _log = Logger.getLogger(BaseCommand.class);

    protected ControllerInterface controller;
    protected SessionStore sessionStore;
    /**
     * Stays an empty map until setParams replaces it, so a command that never gets params finds no
     * keys, and the getters that call toString throw.
     */
    protected Map<String, Object> params = new HashedMap();
    protected ActionCallback commandFactory;

    /**
     * Stays null unless doExecute calls setResult, so a command that records nothing succeeds with
     * a null value.
     */
    private Object result = null;

    protected void setResult(Object result) {
        this.result = result;
    }

    /**
     * Strips one enclosing pair of brackets from the value's text, so "[abc]" gives "abc" and
     * "abc" comes back unchanged. A missing key throws NullPointerException, which execute reports
     * as an unknown error.
     */
    protected String getUnwrappedString(String key) {
        String ret = params.get(key).toString();
        if (ret.startsWith("[") && ret.endsWith("]")) {
            ret = ret.substring(1, ret.length() - 1);
        }
        return ret;
    }

    protected String getString(String key) {
        return params.get(key).toString();
    }

    /**
     * Returns null instead of throwing when the key is missing or its value is not an Object
     * array.
     */
    protected Object[] getArray(String key) {
        Object o = params.get(key);
        return o instanceof Object[] ? (Object[]) o : null;
    }

    protected byte[] getByteArray(String key) {
        Object value = params.get(key);
        // JSON sends the bytes as a base64 string.
        return value instanceof String ? Base64.getDecoder().decode((String) value) : (byte[]) value;
    }

    protected Boolean getBoolean(String key) {
        return Boolean.parseBoolean(params.get(key).toString());
    }

    /**
     * Parses the text as a double and rounds it, so "5.0" gives 5 and "2.5" gives 3.
     */
    protected int getInt(String key) {
        return (int) Math.round(Double.parseDouble(params.get(key).toString()));
    }

    public void setController(ControllerInterface controller) {
        this.controller = controller;
    }

    public void setSessionStore(SessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    public void setCommandFactory(ActionCallback commandFactory) {
        this.commandFactory = commandFactory;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    protected Map<String, Object> getMap(String key) {
        return (Map<String, Object>) params.get(key);
    }

    protected <T> T parseJson(String key, Class<T> clazz) {
        return new Gson().fromJson(params.get(key).toString(), clazz);
    }

    /**
     * Final so every command reports failures the same way. An STAppiumException keeps its error
     * code; any other exception becomes status 13.
     */
    @Override
    public final CommandResult execute() {
        try {
            doExecute();
            return CommandResult.success(result);
        } catch (STAppiumException e) {
            _log.error(String.valueOf(e), e);
            return CommandResult.error(e.error);
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            return CommandResult.unknownError();
        }
    }

    protected abstract void doExecute();

    /**
     * Passes when status is Boolean true or the string "true"; any other value, including a
     * missing status, throws STAppiumException with UNHANDLED_ERROR.
     */
    protected static void checkStatus(Map<String, ?> response) {
        if (!"true".equals(String.valueOf(response.get("status")))) {
            throw new STAppiumException(ErrorCode.UNHANDLED_ERROR);
        }
    }
}
