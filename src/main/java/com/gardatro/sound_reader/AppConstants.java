/*
 * Five fixed key strings for the login type, name, URL, open UID and access token.
 */
package com.gardatro.sound_reader;

public class AppConstants {
    public static final String KEY_LOGIN_TYPE = "key_login_type";
    public static final String KEY_LOGIN_NAME = "key_login_name";
    public static final String KEY_LOGIN_URL = "key_login_url";
    public static final String KEY_LOGIN_OPEN_UID = "key_login_open_uid";
    public static final String KEY_LOGIN_ACCESS_TOKEN = "key_login_access_token";
}
