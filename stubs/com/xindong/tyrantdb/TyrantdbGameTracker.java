// Stand-in for TapDB's TyrantdbGameTracker (not served). It keeps the user, level and server it is
// given and logs every call. It sends nothing.
package com.xindong.tyrantdb;

import android.app.Activity;

import java.util.Arrays;

public class TyrantdbGameTracker {

    public enum TGTUserType {
        TGTTypeAnonymous, TGTTypeRegistered
    }

    public enum TGTUserSex {
        TGTSexMale, TGTSexFemale, TGTSexUnknown
    }

    public static volatile String appId;
    public static volatile String version;
    public static volatile String user;
    public static volatile int level;
    public static volatile String server;

    public static void init(Activity activity, String appId, String channel, String version, boolean flag) {
        TyrantdbGameTracker.appId = appId;
        TyrantdbGameTracker.version = version;
        System.out.println("[tapdb] init appId=" + appId + " channel=" + channel + " version=" + version + " flag=" + flag);
    }

    public static void onResume(Activity activity) {
        System.out.println("[tapdb] onResume " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        System.out.println("[tapdb] onStop " + activity.getClass().getSimpleName());
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        System.out.println("[tapdb] onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }

    /**
     * Only the user id is kept; the type, sex, age and contact are printed and then dropped rather
     * than reported as TapDB would report them.
     */
    public static void setUser(String userId, TGTUserType type, TGTUserSex sex, int age, String contact) {
        user = userId;
        System.out.println("[tapdb] setUser " + userId + " " + type + " " + sex + " age=" + age + " contact=" + contact);
    }

    public static void setLevel(int level) {
        TyrantdbGameTracker.level = level;
        System.out.println("[tapdb] setLevel " + level);
    }

    public static void setServer(String server) {
        TyrantdbGameTracker.server = server;
        System.out.println("[tapdb] setServer " + server);
    }
}
