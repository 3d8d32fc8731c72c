package com.netease.nrtc.reporter;

import android.content.Context;

import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

/**
 * Collects one net-detect result per configured detect address, then sends the timeout report.
 */
public final class DetectResultHandler implements IRtcNetDetectHandler {
    private final ReportSender reportSender;
    private final Context context;
    private final TimeoutReportSection timeoutReport;

    public DetectResultHandler(ReportSender sender, TimeoutReportSection section, Context context) {
        this.reportSender = sender;
        this.timeoutReport = section;
        this.context = context;
    }

    @Override
    public final void onDetectResult(int status, RtcNetDetectResult result) {
        ReportSender sender = this.reportSender;
        TimeoutReportSection section = this.timeoutReport;
        Context ctx = this.context;
        Object res = result;
        // A failed detect is stored as null, so it still counts toward the total but is left out
        // of the JSON.
        if(status != 200) {
            res = null;
        }

        section.detectResults.add((RtcNetDetectResult)res);
        // The report is sent only when the count equals the number of detect addresses exactly.
        // Any callbacks beyond that count never trigger another send.
        boolean shouldFlush = section.detectResults.size() > 0 && section.detectResults.size() == section.config.detect.size();
        if(shouldFlush) {
            sender.send(ctx, section);
        }
    }
}
