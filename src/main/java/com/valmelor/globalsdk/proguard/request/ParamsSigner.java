/*
 * Prepares request parameters by adding the common device and session fields, dropping empty
 * values, signing the sorted query string with the app key, encrypting password fields and then
 * encrypting the whole query string. signAndEncrypt runs these steps in that fixed order and
 * changes the caller's map along the way.
 */
package com.valmelor.globalsdk.proguard.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.valmelor.globalsdk.UserToken;
import com.valmelor.globalsdk.proguard.core.AppConfig;
import com.valmelor.globalsdk.proguard.core.AppContext;
import com.valmelor.globalsdk.proguard.core.SdkManager;
import com.valmelor.globalsdk.proguard.util.CryptoUtils;
import com.valmelor.globalsdk.proguard.util.DeviceIdProvider;
import com.valmelor.globalsdk.util.DeviceUtils;
import com.valmelor.globalsdk.util.EncryptUtils;
import com.valmelor.globalsdk.util.LanguageUtils;
import com.valmelor.globalsdk.util.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 给网络请求参数作签名
 */
public class ParamsSigner {

    public static final String PARAMS_ENCRYPTED = "ParamsEncrypted";

    /**
     * 计算签名并且加密参数.
     */
    public static String signAndEncrypt(@NonNull Map<String, String> queryParams) {
        // 填充必要参数
        fillCommonParams(queryParams);
        // 清除null或空字符串
        removeEmptyValues(queryParams);
        // 签名
        String sign = computeSign(queryParams);
        // The sign is computed before it is added and before passwords are encrypted, so it covers
        // the plaintext passwords and does not cover itself.
        queryParams.put("sign", sign);
        // 加密密码字段
        encryptPasswords(queryParams);
        return encryptParams(queryParams);
    }

    /**
     * 根据密码字段所在的请求, 加密指定的密码字段
     */
    public static void encryptPasswords(Map<String, String> queryParams) {
        // 如果请求包含密码字段, 加密之
        if (queryParams.containsKey(PASSWORD)) {
            String password = queryParams.get(PASSWORD);
            if (StringUtils.isNotEmpty(password)) {
                // An empty password is left as it is, and only non-empty values are encrypted,
                // here after signing.
                queryParams.put(PASSWORD, CryptoUtils.encryptPassword(password));
            }
        }
        // 新密码字段, 加密之
        if (queryParams.containsKey(NEW_PASSWORD)) {
            String newPassword = queryParams.get(NEW_PASSWORD);
            if (StringUtils.isNotEmpty(newPassword)) {
                queryParams.put(NEW_PASSWORD, CryptoUtils.encryptPassword(newPassword));
            }
        }
    }

    public static final String PASSWORD = "password";
    public static final String NEW_PASSWORD = "newpwd";

    /**
     * 计算签名
     *
     * @param queryParams 请求的参数集合, 参与签名的字段应存在于这个 Map 之中.
     * @return 签名.
     */
    public static String computeSign(@NonNull Map<String, String> queryParams) {
        String queryString = buildQueryString(queryParams);
        // The app key is appended with no separator after the last pair, for example a=1&b=2
        // followed by the key, and the result is hashed and lowercased.
        queryString = queryString + AppConfig.getAppKey();
        return EncryptUtils.encryptMD5ToString(queryString).toLowerCase();
    }

    /**
     * 根据集合构建query字符
     */
    public static String buildQueryString(Map<String, String> queryParams) {
        // key从小到大排序(aphabetical)
        TreeMap<String, String> treeMap = new TreeMap<>(queryParams);

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : treeMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // value非空才参与拼接
            if (StringUtils.isNotEmpty(value)) {
                builder.append(key).append("=").append(value).append("&");
            }
        }
        // Drops the trailing ampersand. At least one non-empty value is needed, because otherwise
        // deleteCharAt(-1) throws StringIndexOutOfBoundsException. Example: {b=2, a=1, c=} gives
        // a=1&b=2.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    public static String encryptParams(Map<String, String> queryParams) {
        final String queryString = buildQueryString(queryParams);
        if (AppConfig.enabled) {
            Log.d(PARAMS_ENCRYPTED, "encrypt before : " + queryString);
        }
        // The returned value is the encrypted query string with the sign field included; the
        // plaintext is logged only when AppConfig.enabled is set.
        return CryptoUtils.encrypt(queryString);
    }

    public static void fillCommonParams(Map<String, String> queryParams) {
        Context context = AppContext.getContext();
        final SdkManager sm = SdkManager.getInstance();

        // These fields use put, so they replace any values the caller set; channel_id is always
        // the fixed string 2.
        queryParams.put("game_id", String.valueOf(sm.getAppId()));
        queryParams.put("channel_id", "2");
        queryParams.put("imei", DeviceIdProvider.getImei(context));
        queryParams.put("android_id", DeviceUtils.getAndroidId(context));
        queryParams.put("xk_lang", LanguageUtils.getSystemLanguage(context));
        if(sm.isLogged()) {
            UserToken userToken = sm.getUserToken();
            if(userToken != null) {
                // userid and sessionid are filled in only when they are absent, so values the
                // caller already put are kept.
                if(!queryParams.containsKey("userid")) {
                    queryParams.put("userid", userToken.getUid());
                }
                if(!queryParams.containsKey("sessionid")) {
                    queryParams.put("sessionid", userToken.getToken());
                }
            }
        }
    }

    /**
     * 清除null或者空字符串
     */
    public static void removeEmptyValues(Map<String, String> queryParams) {
        Iterator<Map.Entry<String, String>> iterator = queryParams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();

            String value = entry.getValue();
            // TextUtils.isEmpty treats both null and the empty string as empty, and removing
            // through the iterator avoids ConcurrentModificationException.
            if (TextUtils.isEmpty(value)) {
                iterator.remove();
            }
        }
    }

}
