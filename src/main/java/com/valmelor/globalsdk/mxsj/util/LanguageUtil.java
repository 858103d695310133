package com.valmelor.globalsdk.mxsj.util;

/**
 * Launch screen texts. The defaults are replaced by the server's "loading" texts.
 */
public class LanguageUtil {
    /**
     * These are not final, so the server's "loading" texts can replace them at run time.
     */
    public static String downloadApk = "A new version is available, please update";
    public static String loadPreloadVerFile = "Checking resources";
    public static String loadServerVerFileErr = "Failed to check resources, please restart";
}
