/*
 * Sends a JSON POST on a new thread for each call and passes the parsed JSON reply to a callback
 * on the main thread. post opens the connection, sets the fixed Content-Type and then each header
 * from the headers object, and writes the UTF-8 body. It then reads the whole reply into a buffer
 * and parses it before handing the callback to a main-looper Handler. An exception on the worker
 * thread ends the request with only a log line.
 */
package com.talvania.sj;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Posts a JSON body off the main thread; the JSON reply is handed to the DoneFunction on the main
 * thread. A failed request or a reply that is not JSON is only logged.
 */
public class AjaxHttp {
    private static final AjaxHttp instance = new AjaxHttp();

    public interface DoneFunction {
        void callBack(JSONObject data) throws JSONException;
    }

    public static AjaxHttp getInstance() {
        return instance;
    }

    public void post(String url, String body, JSONObject headers, DoneFunction done) {
        // Created on the caller's thread but bound to the main looper, so the callback runs on the
        // main thread whichever thread calls post.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // These headers are set after Content-Type, so a Content-Type key in headers
                // replaces the fixed value.
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    conn.setRequestProperty(key, headers.getString(key));
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        reply.write(buf, 0, n);
                    }
                }
                // The reply is parsed before anything is posted, so a reply that is not a JSON
                // object throws here and the callback never runs.
                JSONObject data = new JSONObject(reply.toString("UTF-8"));
                main.post(() -> {
                    try {
                        done.callBack(data);
                    } catch (JSONException e) {
                        Log.e("AjaxHttp", url, e);
                    }
                });
            } catch (Exception e) {
                Log.e("AjaxHttp", url, e);
            }
        }).start();
    }
}
