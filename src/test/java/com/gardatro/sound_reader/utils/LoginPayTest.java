/*
 * Robolectric tests for WeChat and QQ login, logout and WeChat pay as called through the Flutter
 * method channel. Each test gets its own FlutterSide, and install fakes an installed client app in
 * the shadow package manager. Results come back as maps keyed "key_login_*", and pay results
 * arrive as "pay_result" events recorded by FlutterSide. One test swaps the UMShareAPI singleton
 * by reflection and puts it back in a finally block.
 */
package com.gardatro.sound_reader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.gardatro.sound_reader.AppConstants;
import com.gardatro.sound_reader.FlutterSide;
import com.gardatro.sound_reader.PreferenceHelper;
import com.gardatro.sound_reader.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginPayTest {
    /**
     * Created per test instance, so JUnit gives every test a new activity and an empty event list.
     */
    private final FlutterSide flutter = FlutterSide.launch();

    /**
     * Adding the package to the shadow package manager is what makes the login code see that
     * client as installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(flutter.activity.getPackageManager()).installPackage(info);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> login(int platform) {
        // Platform 0 needs "com.tencent.mm" and platform 1 needs "com.tencent.mobileqq", as the
        // installs in these tests show.
        return (Map<String, String>) flutter.call("login", "{\"platform\":" + platform + "}");
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> checkLogin() {
        return (Map<String, String>) flutter.call("check_login", (String) null);
    }

    @Test
    public void wechatLoginIsStoredAndAnsweredFromStorage() {
        install("com.tencent.mm");
        Map<String, String> first = login(0);
        assertEquals("success", first.get("key_login_result"));
        assertEquals("0", first.get("key_login_type"));
        assertTrue(first.get("key_login_name").startsWith("weixin_"));
        // A second login of the same type gives back exactly the stored result.
        assertEquals(first, login(0));
        assertEquals(first, checkLogin());
    }

    @Test
    public void loginWithoutTheAppIsAnError() {
        Map<String, String> result = login(1);
        assertEquals("error", result.get("key_login_result"));
        assertTrue(result.get("key_login_err_msg").contains("QQ"));
    }

    @Test
    public void loginOfTheOtherTypeLogsOutThenIn() {
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        Map<String, String> wechat = login(0);
        Map<String, String> qq = login(1);
        assertEquals("1", qq.get("key_login_type"));
        // Logging in with QQ after WeChat replaces the stored login: a new type and a different
        // open uid.
        assertFalse(qq.get("key_login_open_uid").equals(wechat.get("key_login_open_uid")));
        assertEquals(qq, checkLogin());
    }

    @Test
    public void logoutClearsTheLogin() {
        install("com.tencent.mm");
        login(0);
        Map<String, String> out = (Map<String, String>) flutter.call("logout", (String) null);
        assertEquals("", out.get("key_login_name"));
        Map<String, String> check = checkLogin();
        // After logout, check_login holds only the result key, with no user fields.
        assertEquals(1, check.size());
        assertEquals("success", check.get("key_login_result"));
        SharedPreferences prefs = PreferenceHelper.getPrefs(flutter.activity);
        // The stored values are set to empty strings, not removed, so getString returns "" and not
        // the null default.
        assertEquals("", prefs.getString(AppConstants.KEY_LOGIN_OPEN_UID, null));
        assertEquals("", prefs.getString(AppConstants.KEY_LOGIN_ACCESS_TOKEN, null));
    }

    @Test
    public void cancelledLogoutBeforeLoginIsAnswered() {
        // The replacement UMShareAPI cancels every deleteOauth call; login reaches it before
        // logging in, and its reply becomes "cancel".
        ReflectionHelpers.setStaticField(UMShareAPI.class, "instance", new UMShareAPI() {
            @Override
            public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
                listener.onCancel(platform, ACTION_DELETE);
            }
        });
        try {
            assertEquals("cancel", login(0).get("key_login_result"));
        } finally {
            // Putting null back lets later tests get a normal UMShareAPI instance.
            ReflectionHelpers.setStaticField(UMShareAPI.class, "instance", null);
        }
    }

    @Test
    public void platformInstalled() {
        install("com.tencent.mm");
        assertEquals(true, flutter.call("login_plat_installed", "{\"plat\":0}"));
        assertEquals(false, flutter.call("login_plat_installed", "{\"plat\":1}"));
    }

    @Test
    public void payWithoutWechatIsUnpaid() throws Exception {
        // The user agreement is set first.
        flutter.call("set_user_agree", (String) null);
        JSONObject pay = new JSONObject().put("key_pay_type", "0").put("key", "k").put("mch", "m").put("prepayid", "p");
        // The channel replies "ok" even when WeChat is missing; the next two asserts show that
        // nothing was started.
        assertEquals("ok", flutter.call("pay", pay.toString()));
        assertFalse(WxPayUtils.startWechatPay(pay));
        assertNull(shadowOf(flutter.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void payResponseReachesFlutter() {
        // Both a success code (0) and a failure code (-1) are sent through the same entry activity
        // type.
        for (int errCode : new int[]{0, -1}) {
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            entry.onResp(resp);
            assertEquals(errCode == 0 ? "支付成功" : "支付失败，请重试", ShadowToast.getTextOfLatestToast());
            // The entry activity finishes itself after every response.
            assertTrue(entry.isFinishing());
        }
        assertTrue(flutter.events.contains("pay_result: true"));
        assertTrue(flutter.events.contains("pay_result: false"));
    }
}
