/*
 * Stores and reads the session token and phone through static helpers, each of which reopens the
 * same preferences file from the given context. Writes use commit, so the value is written before
 * the setter returns. clearToken removes only the token key.
 */
package com.zaldeto.jclock.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account: the login token and phone, kept in the "account" preferences. Both read
 * back as "" when nothing is stored.
 */
public class JCAccount {
    /**
     * Opened with MODE_PRIVATE, so the file is readable by this app only.
     */
    private static final String PREFS = "account";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PHONE = "phone";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getToken(Context context) {
        return getPrefs(context).getString(KEY_TOKEN, "");
    }

    public static void setToken(Context context, String token) {
        getPrefs(context).edit().putString(KEY_TOKEN, token).commit();
    }

    public static String getPhone(Context context) {
        return getPrefs(context).getString(KEY_PHONE, "");
    }

    public static void setPhone(Context context, String phone) {
        getPrefs(context).edit().putString(KEY_PHONE, phone).commit();
    }

    /**
     * 退出登录: only the token is dropped, the phone stays for the next login.
     */
    public static void clearToken(Context context) {
        getPrefs(context).edit().remove(KEY_TOKEN).commit();
    }
}
