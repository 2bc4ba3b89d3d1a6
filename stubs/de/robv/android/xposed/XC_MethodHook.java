// Stand-in for the Xposed API (the framework, LSPosed, is not served here): callbacks run around
// a hooked method by XposedBridge.invokeHooked.
package de.robv.android.xposed;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static class MethodHookParam {
        public Object thisObject;
        public Object[] args;
    }
}
