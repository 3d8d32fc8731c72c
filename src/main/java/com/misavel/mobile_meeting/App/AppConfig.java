/*
 * Process-wide singleton holding one flag that says whether a meeting call is in progress; App's
 * invite observer reads it to ignore invites.
 */
package com.misavel.mobile_meeting.App;

/**
 * 应用运行状态：是否正在会议中
 */
public class AppConfig {
    private static AppConfig instance;
    /**
     * volatile, so a write on one thread is seen by the observer's thread without taking a lock.
     */
    private volatile boolean isAVChatting;

    public static AppConfig getInstance() {
        synchronized (AppConfig.class) {
            if (instance == null) instance = new AppConfig();
            return instance;
        }
    }

    private AppConfig() {
    }

    public boolean isAVChatting() {
        return isAVChatting;
    }

    public void setAVChatting(boolean AVChatting) {
        isAVChatting = AVChatting;
    }
}
