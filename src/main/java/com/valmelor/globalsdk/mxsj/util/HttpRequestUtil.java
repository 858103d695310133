/*
 * Fetches a URL with one GET and returns the whole body as UTF-8 text. It returns null on a
 * non-200 status, a timeout or any exception, and closes the stream and the connection either way.
 */
package com.valmelor.globalsdk.mxsj.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET; call it off the main thread.
 */
public class HttpRequestUtil {
    /**
     * 15 seconds, applied to both connecting and reading.
     */
    private static final int TIMEOUT = 15000;

    /**
     * The body (UTF-8) of a 200 reply, else null.
     */
    public static String httpRequest(String url) {
        HttpURLConnection con = null;
        InputStream in = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            // Any other status, for example 404 or 500, gives null without reading the body.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are collected first and decoded once, so multi-byte characters split
            // across 4096-byte reads stay intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs on success, on the null return and after exceptions alike.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
