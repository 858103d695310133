/*
 * Lazily makes one Volley queue and returns that same queue to every caller.
 */
package com.valmelor.globalsdk.mxsj.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the process.
 */
public class RequestQueueUtil {
    private static RequestQueue requestQueue;

    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Using the application context keeps the queue from holding on to an Activity passed
            // in.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
