package com.valmelor.globalsdk.mxsj.util;

import android.app.Activity;
import android.os.Handler;

import com.valmelor.globalsdk.mxsj.cons.GameCons;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silent update rounds "1" and "2" while the game runs. LoadUtil reports the end of a round to
 * LaunchHandler with cmd "backgroundUpdateOver".
 */
public class BackgroundUpdateUtil {
    public static Handler LaunchHandler;

    /**
     * Blocking; run it on a worker thread. Picks the round's resources the way LaunchActivity
     * does for updateTime "1" and "2", leaves out those md5.txt already records, and loads them.
     */
    public static void updateStart(Activity activity) {
        // A failed or non-200 fetch gives null. The round is then skipped, and remoteDefaultDataSB
        // keeps the text of the last round.
        String body = HttpRequestUtil.httpRequest(GameCons.CDN + "resource/default.res.json");
        if (body == null) {
            return;
        }
        CommonUtil.remoteDefaultDataSB = new StringBuffer(body);
        // A missing md5.txt reads as an empty list, so no url is skipped.
        List<String> recorded = TxtUtil.getFileContent(new File(CommonUtil.getTargetDir() + "md5.txt"));

        List<String> list = new ArrayList<String>();
        try {
            // A missing "resources" or "url" key throws JSONException, and the whole round is
            // dropped with nothing loaded.
            JSONArray resources = new JSONObject(body).getJSONArray("resources");
            for (int i = 0; i < resources.length(); i++) {
                String url = resources.getJSONObject(i).getString("url");
                // Urls already recorded are skipped, so running the same round again loads only
                // what is still missing.
                if (LoadUtil.hasUrl(recorded, url)) {
                    continue;
                }
                boolean heros = url.contains("resource/heros/");
                // An updateTime other than "1" or "2" adds nothing, so load() gets an empty list.
                if (GameCons.updateTime.equals("1")) {
                    // heroes and maps the first round left out
                    if (heros && !LoadUtil.hasRes(GameCons.UPDATE_RES_HERO, url) && !LoadUtil.hasRes(GameCons.UPDATE_RES_HERO_3, url)) {
                        list.add(url);
                    }
                    if (url.contains("resource/map/") && !LoadUtil.hasRes(GameCons.FIRST_UPDATE_MAP, url)) {
                        list.add(url);
                    }
                } else if (GameCons.updateTime.equals("2")) {
                    // the last heroes, the held-back effects and the remaining skills
                    if (heros) {
                        // For example, hero_1003.png loads in round "2", while hero_1001.png loads
                        // in neither background round.
                        if (LoadUtil.hasRes(GameCons.UPDATE_RES_HERO_3, url)) {
                            list.add(url);
                        }
                    } else if ((url.contains("resource/effect/") && LoadUtil.hasRes(GameCons.FIRST_NO_UPDATE_EFF, url))
                            || (url.contains("resource/skill/") && !LoadUtil.hasRes(GameCons.FIRST_UPDATE_SKILL, url))) {
                        list.add(url);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        LoadUtil.load(list, true);
    }
}
