/*
 * Reads the whole response body as a string, decrypts it with CryptoUtils and parses the plaintext
 * JSON with the adapter chosen by the factory.
 */
package com.valmelor.globalsdk.proguard.gson;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;

import com.valmelor.globalsdk.proguard.core.AppConfig;
import com.valmelor.globalsdk.proguard.util.CryptoUtils;

/**
 * Decrypts the response body before parsing it with Gson.
 */
public class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    public static final String TAG = "GsonConvert";

    public final Gson gson;
    public final TypeAdapter<T> typeAdapter;

    public GsonResponseBodyConverter(Gson gson, TypeAdapter<T> typeAdapter) {
        this.gson = gson;
        this.typeAdapter = typeAdapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        String res = value.string();
        // decrypt application layer data
        res = CryptoUtils.decrypt(res);
        // This is debug output only and pretty-prints with a two-space indent. A body that isn't a
        // JSON object fails JSONObject parsing and is simply not logged, while the parsing below
        // still runs.
        if (AppConfig.enabled) {
            try {
                JSONObject jsonObject = new JSONObject(res);
                String formatted = jsonObject.toString(2);
                Log.d(TAG, "Decrypt after >> \r\n" + formatted);
            } catch (JSONException ignore) {
            }
        }
        // Parsing uses the decrypted text, so the target type must match the shape of the
        // plaintext JSON.
        return typeAdapter.fromJson(res);
    }
}
