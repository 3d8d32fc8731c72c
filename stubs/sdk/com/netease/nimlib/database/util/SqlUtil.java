// Stand-in for the IM SDK (stubs/sdk): SQL text helpers.
package com.netease.nimlib.database.util;

public final class SqlUtil {
    private SqlUtil() {
    }

    /** Doubles single quotes so the text can stand inside a quoted SQL literal. */
    public static String escape(String s) {
        return s == null ? "" : s.replace("'", "''");
    }
}
