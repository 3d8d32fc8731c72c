package com.netease.nrtc.engine.impl;

/**
 * 取值上限
 */
public final class BitrateLimiter {

    // 当前上限
    private int limit = com.netease.nrtc.video.impl.QualityLimits.MAX;

    /**
     * 更新上限
     *
     * @param newLimit 新的上限值
     */
    public final synchronized void setLimit(int newLimit) {
        this.limit = com.netease.nrtc.video.impl.QualityLimits.resolve(newLimit, this.limit);
    }

    /**
     * 限制取值
     *
     * @param value 原值
     * @return 不超过上限的值
     */
    public final synchronized int clampToLimit(int value) {
        // Synchronized with setLimit so each clamp reads the latest limit. Before any update the
        // cap is 11, so clampToLimit(20) returns 11.
        return Math.min(value, this.limit);
    }
}
