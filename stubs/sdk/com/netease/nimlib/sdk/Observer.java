// Stand-in for the IM SDK (stubs/sdk): receiver of SDK events, called on the main thread.
package com.netease.nimlib.sdk;

import java.io.Serializable;

public interface Observer<T> extends Serializable {
    void onEvent(T t);
}
