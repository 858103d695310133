package com.valmelor.globalsdk.mxsj.cons;

/**
 * Global game settings, mostly filled in from the server's version reply at launch.
 */
public class GameCons {
    public static boolean launchInit = false;
    public static String ta_server_url;
    public static String VERSION_URL;
    public static String NAME_SPACE;
    public static String appPackageName;
    public static String PRELOAD_PATH;
    public static String GATE_WAY;
    public static String LANGUAGE;
    public static String VERSION;
    public static int isDebug;
    public static String loadingLang;
    public static String newVersion;
    public static String CDN;
    // Milliseconds the client clock is ahead of the server's.
    public static long serverTimeGap = 0;
    // Preload round already done: "" none, then "1", "2", "3".
    public static String updateTime = "";
    public static boolean isOpenTapdb = true;
    public static String LOAD_TIME_URL = "http://h5.example/api/v1/server/loadTime?dur=";

    // Resource base names (matched as name + ".png") that decide which round loads a file.
    public static String[] UPDATE_RES_HERO = {"hero_1001", "hero_1002"};
    /**
     * Heroes in this list are left out of round "1" and load only in round "2".
     */
    public static String[] UPDATE_RES_HERO_3 = {"hero_1003"};
    /**
     * Effects in this list load only in round "2".
     */
    public static String[] FIRST_NO_UPDATE_EFF = {"eff_boss"};
    public static String[] FIRST_UPDATE_SKILL = {"skill_1001"};
    public static String[] FIRST_UPDATE_MAP = {"map_1"};

    /**
     * The current time on the server's clock.
     */
    public static long getServerTime() {
        // serverTimeGap is client time minus server time. For example, a client clock at 10,000
        // with a gap of 2,000 gives a server time of 8,000.
        return System.currentTimeMillis() - serverTimeGap;
    }
}
