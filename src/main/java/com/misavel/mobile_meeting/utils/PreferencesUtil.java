/*
 * Keeps the signed-in user's account, token and name, the team nick, and other typed settings in
 * one private SharedPreferences file, reached through a single lazily created instance. Each call
 * fetches the preferences through the context kept by Utils, so Utils.init must have run first.
 * Writes use apply, so they are queued to disk without blocking the caller.
 */
package com.misavel.mobile_meeting.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存：账号、token、用户名、群昵称及其它设置
 */
public class PreferencesUtil {
    private static final String FILE_NAME = "mobile_meeting";
    private static final String KEY_USER_ACCOUNT = "user_account";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_TEAM_NICK = "team_nick";
    /**
     * 自动接听开关，MineFragment 写入，CalledActivity 读取
     */
    private static final String KEY_AUTO_ANSWER = "auto_answer";

    private static PreferencesUtil instance;

    public static PreferencesUtil getInstance() {
        // The whole check-and-create runs under the class lock, so concurrent first calls still
        // produce one instance.
        synchronized (PreferencesUtil.class) {
            if (instance == null) instance = new PreferencesUtil();
            return instance;
        }
    }

    private PreferencesUtil() {
    }

    /**
     * 每次从当前应用取得，应用重建后不会用到旧对象
     */
    private SharedPreferences preferences() {
        return Utils.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void saveUserAccount(String account) {
        preferences().edit().putString(KEY_USER_ACCOUNT, account).apply();
    }

    public String getUserAccount() {
        // Returns an empty string, not null, when nothing has been saved; the token and name
        // getters do the same.
        return preferences().getString(KEY_USER_ACCOUNT, "");
    }

    public void saveUserToken(String token) {
        preferences().edit().putString(KEY_USER_TOKEN, token).apply();
    }

    public String getUserToken() {
        return preferences().getString(KEY_USER_TOKEN, "");
    }

    public void saveUserName(String name) {
        preferences().edit().putString(KEY_USER_NAME, name).apply();
    }

    public String getUserName() {
        return preferences().getString(KEY_USER_NAME, "");
    }

    public void saveTeamNick(String teamNick) {
        preferences().edit().putString(KEY_TEAM_NICK, teamNick).apply();
    }

    public boolean getIsChecked() {
        // False until a true value is stored under auto_answer.
        return preferences().getBoolean(KEY_AUTO_ANSWER, false);
    }

    /**
     * 按 value 的类型保存（String、Boolean、Integer、Long、Float）
     */
    public void putSharedPreference(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        // The branch follows the value's runtime type. For example, a Double or any other object
        // is stored as its toString text, and null goes to putString as null.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    /**
     * 按 defaultValue 的类型读取；defaultValue 为 null 时按 String 读取
     */
    public Object getSharedPreference(String key, Object defaultValue) {
        // The default's type decides which getter reads the key, so the default must have the type
        // the value was saved with. With a null default the key is read as a String, and null
        // comes back when it is absent.
        if (defaultValue instanceof Boolean) {
            return preferences().getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return preferences().getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences().getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return preferences().getFloat(key, (Float) defaultValue);
        } else {
            return preferences().getString(key, (String) defaultValue);
        }
    }
}
