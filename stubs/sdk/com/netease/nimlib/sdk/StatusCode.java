// Stand-in for the IM SDK (stubs/sdk): online status given to online-status observers.
package com.netease.nimlib.sdk;

public enum StatusCode {
    /** The account logged in on another device; this one is logged out. */
    KICKOUT
}
