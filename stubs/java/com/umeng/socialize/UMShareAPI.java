// Stand-in for the Umeng social SDK (a sign-in service). A platform can be signed in with when
// its app is installed on the device; signing in authorizes it with a new open id and token until
// deleteOauth revokes it. The profile holds the keys that the app reads for that platform.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;
    private final EnumSet<SHARE_MEDIA> authorized = EnumSet.noneOf(SHARE_MEDIA.class);

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isAuthorize(Activity activity, SHARE_MEDIA platform) {
        return authorized.contains(platform);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        if (!isInstall(activity, platform)) {
            listener.onError(platform, ACTION_GET_PROFILE, new IllegalStateException(platform + " is not installed"));
            return;
        }
        authorized.add(platform);
        // Each call makes a new random open id, unlike the real SDK, where one account keeps the
        // same id.
        String openId = UUID.randomUUID().toString();
        Map<String, String> profile = new HashMap<>();
        profile.put("name", platform.name().toLowerCase() + "_" + openId.substring(0, 8));
        profile.put(platform == SHARE_MEDIA.QQ ? "profile_image_url" : "iconurl", "https://avatar.invalid/" + openId);
        profile.put(platform == SHARE_MEDIA.QQ ? "openid" : "uid", openId);
        profile.put("accessToken", UUID.randomUUID().toString());
        listener.onComplete(platform, ACTION_GET_PROFILE, profile);
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        authorized.remove(platform);
        listener.onComplete(platform, ACTION_DELETE, new HashMap<>());
    }
}
