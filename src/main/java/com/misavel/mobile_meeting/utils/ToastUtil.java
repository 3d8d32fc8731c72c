/*
 * Shows system toasts through one shared instance; each call builds a new Toast from the given
 * context and shows it at once.
 */
package com.misavel.mobile_meeting.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static ToastUtil instance;

    public static ToastUtil getInstance() {
        // Created on the first call under the class lock, so every caller gets the same instance.
        synchronized (ToastUtil.class) {
            if (instance == null) instance = new ToastUtil();
            return instance;
        }
    }

    private ToastUtil() {
    }

    public void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void showLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public void showLong(Context context, int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
    }
}
