/*
 * Makes random hex identifiers: the 36 characters of a random UUID lose their four dashes, leaving
 * 32.
 */
package com.misavel.mobile_meeting.utils;

import java.util.UUID;

public class StringUtils {
    /**
     * 32 位不带横线的 UUID
     */
    public static String get32UUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
