// Stand-in for the Xposed API (the framework, LSPosed, is not served here). The framework reads
// another package's preferences file; in this one process that is the application's own
// preferences of that name, which the settings screen saved.
package de.robv.android.xposed;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public final class XSharedPreferences {
    private final String name;

    public XSharedPreferences(String packageName, String prefFileName) { name = prefFileName; }

    private SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) { return prefs().getBoolean(key, defValue); }

    public int getInt(String key, int defValue) { return prefs().getInt(key, defValue); }

    public String getString(String key, String defValue) { return prefs().getString(key, defValue); }
}
