/*
 * Keeps the application context and the SDK object in static fields. The SDK object is created
 * only after privacy consent has been stored.
 */
package com.gardatro.sound_reader;

import android.app.Application;
import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MyApplication extends Application {
    static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private static Context appContext;
    private static IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is null until onCreate has run.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * SDKs start only once the user has agreed to the privacy terms.
     */
    public static void initSdks(Context context) {
        if (!PreferenceHelper.getPrefs(context).getBoolean("key_private_agreed_5", false)) {
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
        api.registerApp(WX_APP_ID);
        // Stored only after registration, so getWxApi returns null until consent is stored and
        // initSdks has run again.
        wxApi = api;
    }

    public static IWXAPI getWxApi(Context context) {
        // The context argument is ignored.
        return wxApi;
    }
}
