/*
 * Mutable holder pairing frame width, height and bitrate with a timestamp and sequence.
 */
package com.netease.nrtc.engine.impl;

public final class SessionInfo {
    public int bitrate;
    public int height;
    public long timestamp;
    public long sequence;
    public int width;
}
