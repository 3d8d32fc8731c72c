/*
 * Sends one command to the room server for a channel and reports the outcome through an
 * IRtcRoomServerHandler. The body is a JSON object with suid, cid, uid and a fixed cmd value. It
 * is posted to the configured base URL with the channel appended, with the token in a header, on a
 * newly started thread. Each HTTP or parse outcome becomes a single onResult call carrying a code
 * and a message.
 */
package com.netease.nrtc.engine.impl;

import android.text.TextUtils;

import com.netease.nrtc.base.http.HttpRequest;
import com.netease.nrtc.base.http.HttpRequestTask;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomServerClient {
    private static String roomServerUrl = "https://roomserver.example/v1/sdk/command/rooms";

    public static void setRoomServerUrl(String url) {
        if (TextUtils.isEmpty(url) || (!url.startsWith("http") && !url.startsWith("https"))) {
            return;
        }
        roomServerUrl = url;
    }

    public static void sendRoomCommand(long uid, long channel, String token, long suid, final IRtcRoomServerHandler callback) {
        // For channel 42 the request goes to the base URL followed by "/42".
        String url = String.format(Locale.getDefault(), "%s/%d", roomServerUrl, channel);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Token", token);
        JSONObject body = new JSONObject();
        try {
            body.put("suid", suid);
            body.put("cid", channel);
            body.put("uid", uid);
            body.put("cmd", 10001);
        } catch (JSONException e) {
            // A JSONException here is rethrown as itself, unwrapped, even though this method
            // declares no checked exceptions.
            throw sneakyThrow(e);
        }
        HttpRequest request = new HttpRequest(url, body.toString(), new HttpRequest.Callback() {
            @Override
            public final void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing or non-numeric code becomes -1 and is reported with errmsg, which
                    // is an empty string when absent.
                    int code = json.optInt("code", -1);
                    // With a null callback the request still runs and its result is discarded.
                    if (callback != null) {
                        if (code == 200) {
                            callback.onResult(200, "success");
                        } else {
                            callback.onResult(code, json.optString("errmsg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResult(400, result);
                    }
                }
            }

            @Override
            public final void onError(int statusCode, String msg) {
                if (callback != null) {
                    callback.onResult(statusCode, msg);
                }
            }
        });
        request.headers = headers;
        request.timeout = 3000;
        new Thread(new HttpRequestTask(request)).start();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable propagate unchanged; the RuntimeException
        // return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
