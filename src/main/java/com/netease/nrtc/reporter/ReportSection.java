/*
 * Base type for report parts; its package-private constructor limits subclasses to this package,
 * and each one writes its own fields into a shared JSON body.
 */
package com.netease.nrtc.reporter;

import android.content.Context;

import org.json.JSONObject;

public abstract class ReportSection {
    ReportSection() {
    }

    public abstract void appendTo(Context context, JSONObject body);
}
