// Stand-in for the IM SDK (stubs/sdk): state of the SDK: the application context and the logged-in account.
package com.netease.nimlib;

import android.content.Context;

public final class SdkState {
    private static Context context;
    private static String account;

    private SdkState() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static String getAccount() {
        return account;
    }

    public static void setAccount(String a) {
        account = a;
    }
}
