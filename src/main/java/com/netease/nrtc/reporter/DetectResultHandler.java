/*
 * Collects network-detection callbacks into a timeout report and sends it once one result has
 * arrived for each configured detect address. It shares the section's result list, so every
 * callback grows it by one entry.
 */
package com.netease.nrtc.reporter;

import android.content.Context;

import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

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
        RtcNetDetectResult detectResult = result;
        // A failed detection is stored as null so the count still advances; TimeoutReportSection
        // skips null entries when it writes.
        if(status != 200) {
            detectResult = null;
        }

        timeoutReport.detectResults.add(detectResult);
        // With 3 detect addresses the report goes out on the third callback; a callback before
        // that, or with an empty detect list, sends nothing.
        boolean shouldFlush = timeoutReport.detectResults.size() > 0 && timeoutReport.detectResults.size() == timeoutReport.config.detect.size();
        if(shouldFlush) {
            reportSender.send(context, timeoutReport);
        }
    }
}
