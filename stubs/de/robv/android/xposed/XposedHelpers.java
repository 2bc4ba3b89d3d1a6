// Stand-in for the Xposed API (the framework, LSPosed, is not served here): hooks a method by
// registering its callback with XposedBridge.
package de.robv.android.xposed;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {}

    /** The last argument is the callback, the ones before it the method's parameter types. */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, n, Class[].class);
        try {
            Method m = clazz.getDeclaredMethod(methodName, types);
            XposedBridge.hooks.computeIfAbsent(m, k -> new java.util.concurrent.CopyOnWriteArrayList<>())
                    .add((XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
