// Stand-in for the Xposed API (the framework, LSPosed, is not served here). invokeHooked plays
// the framework: a start or a test runs a hooked method through it, with its callbacks.
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class XposedBridge {
    static final Map<Method, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

    private XposedBridge() {}

    public static void log(String text) { Log.i("Xposed", text); }

    /** Runs m on thisObject: the before callbacks, the original method, then the after callbacks. */
    public static Object invokeHooked(Method m, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> callbacks = hooks.getOrDefault(m, Collections.emptyList());
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook c : callbacks) c.beforeHookedMethod(param);
        m.setAccessible(true);
        Object result;
        try {
            result = m.invoke(thisObject, param.args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        for (XC_MethodHook c : callbacks) c.afterHookedMethod(param);
        return result;
    }
}
