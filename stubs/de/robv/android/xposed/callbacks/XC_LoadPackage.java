// Stand-in for the Xposed API (the framework, LSPosed, is not served here): what the framework
// tells a module of the package that it loads.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static class LoadPackageParam {
        public String packageName;
    }
}
