/*
 * Callbacks that receive captured and playback audio data as byte-array slices, each given by
 * offset and length.
 */
package com.netease.nrtc.engine.impl;

/**
 * 数据监听器
 */
public interface RawDataListener {
    void onCapturedData(byte[] data, int offset, int len);

    void onPlaybackData(byte[] data, int offset, int len);
}
