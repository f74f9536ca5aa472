/*
 * Holds the shared preferences file name and its key strings, a mutable global flag, and a format
 * template for the survey URL path.
 */
package com.dratefen.ticabusstreaming.helpers;

public class Constant {
    /**
     * Static and not final, so any code can change it at runtime, unlike the constants below.
     */
    public static boolean showQuestionnaire = true;

    // PREFERENCES
    public final static String PREFS_NAME = "ACTIA";
    public final static String PREFS_VERSION = "VERSION";
    public final static String PREFS_DEVICE_UUID = "DEVICE_UUID";

    public final static String PREFS_BANNER_TIME = "BANNER_TIME";
    public final static String PREFS_BANNER_DELAY = "BANNER_DELAY";
    public final static String PREFS_BANNER_PERIOD = "BANNER_PERIOD";

    public final static String PREFS_PAUSE = "PAUSE";
    public final static String PREFS_RADIO = "RADIO";
    public final static String PREFS_LIVE_VIDEO = "LIVE_VIDEO";

    public final static String PREFS_SERVER_ADDRESS = "SERVER_ADDRESS";
    public final static String PREFS_SERVER_USER = "SERVER_USER";
    public final static String PREFS_SERVER_PASSWORD = "SERVER_PASSWORD";
    /**
     * The stored key spelling differs from the constant name, and values already saved are found
     * only under that spelling.
     */
    public final static String PREFS_SERVER_CUSTOMER = "SERVER_COSTOMER";
    public final static String PREFS_SERVER_NAME = "SERVER_NAME";
    public final static String PREFS_SERVER_LINE = "SERVER_LINE";
    public final static String PREFS_SERVER_IV = "SERVER_IV";
    public final static String PREFS_SERVER_ID = "SERVER_ID";

    /**
     * String.format fills the four %s slots in order: id, OS, OS version, app version. It is a
     * path only, starting with a slash.
     */
    public final static String URL_SURVEY = "/vod/banners/survey.php?id=%s&os=%s&os_version=%s&app_version=%s";

}
