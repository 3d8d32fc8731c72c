// Stand-in for the IM SDK (stubs/sdk): what a message carries besides its text.
package com.netease.nimlib.sdk.msg.attachment;

public interface MsgAttachment {
}
