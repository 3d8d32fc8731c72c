/*
 * Integer dump levels for audio processing: 0 disables, 1 and 2 are general levels, and per-module
 * levels are grouped by hundreds.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcApmDumpLevel {
    int kApmDisable       = 0;
    int kApmAllDump       = 1;
    int kApmKeyDump       = 2;
    int kApmAecKeyDump    = 100;
    int kApmAecDetailDump = 101;
    int kApmAecmKeyDump   = 200;
    int kApmNsKeyDump     = 300;
    int kApmAgcKeyDump    = 400;
}
