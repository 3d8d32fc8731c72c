// Stand-in for the IM SDK (stubs/sdk): user info fields that can be updated.
package com.netease.nimlib.sdk.uinfo.constant;

public enum UserInfoFieldEnum {
    Name
}
