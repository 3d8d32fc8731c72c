/*
 * Encrypts form field text with the configured key and returns it as Base64 text, or null on any
 * failure.
 */
package com.misavel.mobile_meeting.utils;

import com.misavel.mobile_meeting.utils.LogUtil.KLog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 平台接口的表单字段加密：AES/ECB/PKCS5Padding，密钥为 servers.properties 的 aes.key，结果为 Base64 文本
 */
public class AESUtil {

    public static String encrypt(String content) {
        try {
            // Needs Utils.init to have run first. A missing aes.key, or a key whose byte length
            // AES does not accept, ends in the catch and returns null, so callers must check for
            // null.
            byte[] key = Utils.getSettings().getProperty("aes.key").getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            KLog.e("加密失败：" + e.getMessage());
            return null;
        }
    }
}
