/*
 * Batches report sections and uploads them as one JSON body in a background task. Sections build
 * up through addSection or send; flush takes a snapshot of them, empties the list, writes a common
 * header and then lets each section append its own fields, and finally posts the result on the
 * thread pool. The upload only logs the server's response; nothing is returned to the caller.
 */
package com.netease.nrtc.reporter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.device.DeviceUtils;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.compat.CompatInfo;
import com.netease.nrtc.compat.EngineHolder;
import com.netease.nrtc.engine.impl.EngineConstants;
import com.netease.nrtc.utility.net.NetworkUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportSender {
    /**
     * Sections waiting for the next flush, kept in the order they were added.
     */
    private List<ReportSection> sections = new LinkedList<>();

    public ReportSender() {
    }

    /**
     * Returns this so several sections can be chained before one flush.
     */
    public ReportSender addSection(ReportSection section) {
        this.sections.add(section);
        return this;
    }

    /**
     * Sends everything pending, including sections added earlier through addSection, together with
     * those passed here.
     */
    public void send(Context context, ReportSection... sections) {
        for (ReportSection section : sections) {
            this.addSection(section);
        }

        this.flush(context);
    }

    public void flush(Context context) {
        // Snapshot then clear: the list is empty before serialization starts, so a section that
        // throws is dropped, not resent.
        List<ReportSection> cached = new LinkedList<>(this.sections);
        this.sections.clear();
        JSONObject body = new JSONObject();
        try {
            JSONObject common = new JSONObject();
            CompatInfo compatInfo = EngineHolder.getCompatInfo();
            // Without compatibility info, common is written as an empty object and the sections
            // still follow.
            if (compatInfo != null) {
                common.put("appkey", EngineConstants.appKey);
                common.put("deviceID", DeviceUtils.getDeviceId(context));
                common.put("version", "4.2.6");
                common.put("time", System.currentTimeMillis());
                common.put("platform", "Android");
                common.put("compatID", compatInfo.getCompatId());
                common.put("network", NetworkUtils.getNetworkTypeName(NetworkUtils.getNetworkType(context)));
                common.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
                common.put("device", Build.MANUFACTURER + "#" + Build.MODEL);
            }
            body.put("common", common);

            // Sections write in insertion order, and a later put with the same key replaces an
            // earlier one.
            for (ReportSection cachedSection : cached) {
                cachedSection.appendTo(context, body);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The upload runs asynchronously, so flush returns before the request finishes.
        ReportSender.UploadTask task = new ReportSender.UploadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"https://report.example/statics/report/realtime/global", body.toString()});
    }

    public static final class UploadTask extends AsyncTask<String, Integer, Void> {
        public UploadTask() {
        }

        // params[0] is the target address, params[1] the JSON body.
        @Override
        protected Void doInBackground(String... params) {
            try {
                Map<String, String> headers = new HashMap<>();
                // The headers declare JSON and gzip; the bytes are handed to HttpClient.post
                // exactly as encoded here.
                headers.put("Content-Type", "application/json;charset=utf-8");
                headers.put("Content-Encoding", "gzip");
                byte[] bodyBytes = params[1].getBytes("UTF-8");
                HttpClient.Response response = HttpClient.post(params[0], headers, bodyBytes, 10000);
                if (response != null) {
                    // HTTP 200 is not treated as success on its own; the body's own code field
                    // must also be 200, or the body is logged.
                    if (response.code == 200) {
                        try {
                            JSONObject json = new JSONObject(response.body);
                            int code = json.getInt("code");
                            if (code != 200) {
                                Trace.info("ReportTask", "report response1:" + response.body);
                            }
                        } catch (Exception e) {
                            Trace.error("ReportTask", "report error:" + e);
                        }
                        if("rel".equals("dev")) {
                            Trace.info("ReportTask", "Features:" + params[1]);
                        }
                    } else {
                        // A non-200 HTTP status is logged with the whole response; a null response
                        // is ignored silently.
                        Trace.info("ReportTask", "report response2:" + response.toString());
                    }
                }
            } catch (Exception e) {
                // Any failure is printed and the task still returns null.
                e.printStackTrace();
            }
            return null;
        }
    }
}
