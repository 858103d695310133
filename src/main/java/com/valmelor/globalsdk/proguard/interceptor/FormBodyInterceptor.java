/*
 * Rewrites outgoing POST form requests before they are sent. All form fields are gathered into a
 * map, signed and encrypted by ParamsSigner, and sent as one "data" field. The device user agent
 * is also set as a header unless it contains Chinese characters. All other requests pass through
 * unchanged.
 */
package com.valmelor.globalsdk.proguard.interceptor;

import android.text.TextUtils;

import com.valmelor.globalsdk.proguard.core.AppContext;
import com.valmelor.globalsdk.proguard.request.ParamsSigner;
import com.valmelor.globalsdk.util.DeviceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FormBodyInterceptor implements Interceptor {

    public static FormBodyInterceptor create() {
        return new FormBodyInterceptor();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request req = chain.request();
        RequestBody body = req.body();

        if (req.method().equals("POST") && body instanceof FormBody) {
            FormBody formBody = (FormBody) body;
            // Fields are keyed by their still URL-encoded names and values; a repeated name keeps
            // only its last value.
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < formBody.size(); i++) {
                params.put(formBody.encodedName(i), formBody.encodedValue(i));
            }
            String eValue = ParamsSigner.signAndEncrypt(params);
            // The original fields are dropped; the server receives only "data" holding the
            // encrypted result.
            FormBody eFormBody = new FormBody.Builder().add("data", eValue).build();
            // User-Agent 含中文字符时不设置该请求头
            Request.Builder reqBuilder = req.newBuilder().method(req.method(), eFormBody);
            String ua = DeviceUtils.getUA(AppContext.getContext());
            if (!containsChinese(ua)) {
                reqBuilder.header("User-Agent", ua);
            }
            req = reqBuilder.build();
        }

        return chain.proceed(req);
    }

    private boolean containsChinese(String text) {
        if (TextUtils.isEmpty(text)) return false;
        // Matches CJK ideographs from U+4E00 to U+9FA5 and the listed full-width punctuation; a
        // single match anywhere is enough.
        String patternStr = "[\u4e00-\u9fa5|\\！|\\，|\\。|\\（|\\）|\\《|\\》|\\“|\\”|\\？|\\：|\\；|\\【|\\】]";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }
}
