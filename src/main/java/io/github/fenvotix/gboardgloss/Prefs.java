/*
 * Holds the SharedPreferences file name and the key strings shared by the settings screen and the
 * translation code.
 */
package io.github.fenvotix.gboardgloss;

/** Shared preference keys. */
public final class Prefs {
    public static final String NAME = "gloss";

    public static final String ENABLED = "enabled";
    public static final String LANG = "lang";
    public static final String SIZE = "size";
    public static final String BANNER = "banner";
    public static final String DEBUG = "debug";
    /**
     * MtProvider reads MT, treating it as on by default, and writes MT_STATUS with its time in
     * MT_STATUS_AT.
     */
    public static final String MT = "mt";
    public static final String MT_STATUS = "mt_status";
    public static final String MT_STATUS_AT = "mt_status_at";
    public static final String ONLINE = "online";
    /**
     * Read with a default of true; when set, model downloads require Wi-Fi.
     */
    public static final String WIFI_ONLY = "wifi_only";

    public static final String USER_GLOSSARY = "user_glossary";
}
