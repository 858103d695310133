/*
 * Gson fills the three private fields from a server reply. The JSON key msg maps to message, and
 * data holds the payload as type T.
 */
package com.valmelor.globalsdk.internal.api;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.valmelor.globalsdk.internal.PluginApi;

/**
 * The SDK server's answer: code 0 means success.
 */
@PluginApi
@Keep
public class ApiResponse<T> {
    private int code;
    @SerializedName("msg")
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
