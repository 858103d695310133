package com.valmelor.globalsdk.mxsj.util;

import android.os.Bundle;
import android.os.Message;

import com.valmelor.globalsdk.mxsj.MainActivity;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Turns a command from the game's JavaScript into a message for CommonUtil.handler.
 */
public class ExternalInterfaceUtil {

    /**
     * "cmd" becomes the Bundle's "msg"; every other field is put with the type MainActivity
     * reads it with: areaId, level, isFirstLogin, vip int; created_time, server_time long;
     * tmoney float; the rest String.
     */
    public static void parse(JSONObject json, MainActivity activity) {
        Bundle bundle = new Bundle();
        // A missing "cmd" gives "", which is optString's default.
        bundle.putString("msg", json.optString("cmd"));
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            switch (key) {
                case "cmd":
                    break;
                case "areaId":
                case "level":
                case "isFirstLogin":
                case "vip":
                    // optInt gives 0 for a missing or non-numeric value, and cuts decimals: 3.7
                    // becomes 3.
                    bundle.putInt(key, json.optInt(key));
                    break;
                case "created_time":
                case "server_time":
                    bundle.putLong(key, json.optLong(key));
                    break;
                case "tmoney":
                    // optDouble gives NaN when the value cannot be read as a number.
                    bundle.putFloat(key, (float) json.optDouble(key));
                    break;
                default:
                    bundle.putString(key, json.optString(key));
                    break;
            }
        }
        // No what code is set, so MainActivity tells commands apart only by "msg".
        Message message = new Message();
        message.setData(bundle);
        // The message is dropped while no handler is set.
        if (CommonUtil.handler != null) {
            CommonUtil.handler.sendMessage(message);
        }
    }
}
