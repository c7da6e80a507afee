/*
 * Connects Flutter method-channel calls to the UMeng social SDK for WeChat and QQ login; QQ_TYPE
 * selects QQ and any other platform code selects WeChat. loginPlatform fetches the user's profile,
 * replies, and saves type, name, avatar URL, open id and access token to shared preferences
 * Base64-encoded. checkLoginState and checkAndLogin read these back and check them against the
 * SDK's authorization state. logoutPlatform can lead straight into a fresh login. Each reply map
 * carries KEY_LOGIN_RESULT set to success, error or cancel.
 */
package com.gardatro.sound_reader.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.gardatro.sound_reader.AppConstants;
import com.gardatro.sound_reader.MyApplication;
import com.gardatro.sound_reader.PreferenceHelper;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class SocialLoginHelper {


    /**
     * These codes are stored in preferences under KEY_LOGIN_TYPE, where -1 means no saved login.
     */
    public static int QQ_TYPE = 1;
    public static int WECHAT_TYPE = 0;

    private final static String LOG_TAG = "myLogin";

    public static String KEY_LOGIN_RESULT = "key_login_result";

    public static String KEY_LOGIN_ERR_MSG = "key_login_err_msg";

    public static String RESULT_SUCCESS="success";
    public static String RESULT_ERROR="error";
    public static String RESULT_CANCEL="cancel";



    /**
     * Any value other than QQ_TYPE checks WeChat, e.g. 5 → WEIXIN. Replies with a plain boolean,
     * not a result map.
     */
    public static void isPlatformInstalled(int platform, Activity activity, MethodChannel.Result result){
        SHARE_MEDIA plat = SHARE_MEDIA.WEIXIN;
        if(platform == QQ_TYPE){
            plat = SHARE_MEDIA.QQ;
        }
        boolean installed = UMShareAPI.get ( activity ).isInstall ( activity, plat);
        result.success( installed );
    }

    /**
     * Always replies success. The login fields are added only when a WeChat or QQ login is saved,
     * its name is non-empty and the SDK still reports that platform authorized; otherwise the map
     * holds only the result key, which the caller has to read as logged out.
     */
    public static void checkLoginState(Activity activity, MethodChannel.Result result){
        SharedPreferences prefs = PreferenceHelper.getPrefs(MyApplication.getAppContext());
        int preType = prefs.getInt(AppConstants.KEY_LOGIN_TYPE,-1);
        String preName = decodeBase64(prefs.getString(AppConstants.KEY_LOGIN_NAME, ""));
        String preUrl = decodeBase64(prefs.getString(AppConstants.KEY_LOGIN_URL, ""));
        String preOpenUid = decodeBase64 ( prefs.getString ( AppConstants.KEY_LOGIN_OPEN_UID, "" ) );
        String preAccessToken = decodeBase64 ( prefs.getString ( AppConstants.KEY_LOGIN_ACCESS_TOKEN, "" ) );
        // Covers the -1 default, present both when nothing was ever saved and after logoutAll.
        if(preType != WECHAT_TYPE && preType != QQ_TYPE){
            Map<String,String> resultMap = new HashMap<String,String>();
            resultMap.put(KEY_LOGIN_RESULT,RESULT_SUCCESS);
            result.success(resultMap);
            return;
        }

        SHARE_MEDIA plat = SHARE_MEDIA.WEIXIN;
        if(preType == QQ_TYPE){
            plat = SHARE_MEDIA.QQ;
        }

        //检查保存的数据和缓存的信息是否一致
        if(!TextUtils.isEmpty(preName) && UMShareAPI.get ( activity ).isAuthorize ( activity, plat)){
            Map<String,String> resultMap = new HashMap<String,String>();
            resultMap.put(KEY_LOGIN_RESULT,RESULT_SUCCESS);
            // The type goes out as a decimal string, "1" for QQ and "0" for WeChat, unlike the int
            // kept in preferences.
            resultMap.put(AppConstants.KEY_LOGIN_TYPE,""+(plat == SHARE_MEDIA.QQ?QQ_TYPE:WECHAT_TYPE));
            resultMap.put(AppConstants.KEY_LOGIN_NAME,preName);
            resultMap.put(AppConstants.KEY_LOGIN_URL,preUrl);
            resultMap.put(AppConstants.KEY_LOGIN_OPEN_UID,preOpenUid);
            resultMap.put(AppConstants.KEY_LOGIN_ACCESS_TOKEN,preAccessToken);
            result.success(resultMap);
        }else{
            Map<String,String> resultMap = new HashMap<String,String>();
            resultMap.put(KEY_LOGIN_RESULT,RESULT_SUCCESS);
            result.success(resultMap);
        }
    }

    /**
     * Reverses encodeBase64 with the platform default charset, and an empty stored value decodes
     * to "". Both halves must use the same charset or non-ASCII names come back altered.
     */
    private static String decodeBase64(String encodedContent){
        byte [] bytes = Base64.decode(encodedContent,Base64.DEFAULT);
        String content =  new String(bytes);
        // LogUtils.debug is a no-op, so decoded values are not written to the log.
        LogUtils.debug(LOG_TAG,"decode encodedContent:"+encodedContent+", content:"+content);
        return content;
    }

    /**
     * Revokes the SDK authorization for one platform. With reLogin false no callback touches
     * result, which lets logoutAll pass null. With reLogin true one reply follows: from
     * loginPlatform after a successful revoke, or an error or cancel map from the callbacks here.
     */
    public static void logoutPlatform(int platform, final Activity activity, final boolean reLogin, final MethodChannel.Result result){
        SHARE_MEDIA plat = SHARE_MEDIA.WEIXIN;
        if(platform == SocialLoginHelper.QQ_TYPE){
            plat = SHARE_MEDIA.QQ;
        }
        UMShareAPI.get ( activity ).deleteOauth ( activity, plat, new UMAuthListener ( ) {
            @Override
            public void onStart( SHARE_MEDIA share_media ) {

            }

            @Override
            public void onComplete( SHARE_MEDIA share_media, int i, Map<String, String> map ) {
                if(reLogin){
                    // The same Flutter result is handed on, so the login outcome answers the
                    // original call.
                    loginPlatform ( platform, activity, result );
                }
            }

            @Override
            public void onError( SHARE_MEDIA share_media, int i, Throwable throwable ) {
                if(reLogin){
                    Map<String,String> resultMap = new HashMap<String,String>();
                    resultMap.put(KEY_LOGIN_RESULT,RESULT_ERROR);
                    resultMap.put(KEY_LOGIN_ERR_MSG,throwable.getMessage());
                    result.success(resultMap);
                }
            }

            @Override
            public void onCancel( SHARE_MEDIA share_media, int i ) {
                if(reLogin){
                    Map<String,String> resultMap = new HashMap<String,String>();
                    resultMap.put(KEY_LOGIN_RESULT,RESULT_CANCEL);
                    result.success(resultMap);
                }
            }
        } );
    }

    public static void loginPlatform(int platform, Activity activity, final MethodChannel.Result result){
        LogUtils.debug(LOG_TAG,"login plat -> "+platform);
        SHARE_MEDIA plat = SHARE_MEDIA.WEIXIN;
        if(platform == QQ_TYPE){
            plat = SHARE_MEDIA.QQ;
        }
        UMShareAPI.get ( activity ).getPlatformInfo ( activity, plat, new UMAuthListener () {
            @Override
            public void onStart( SHARE_MEDIA share_media ) {
                LogUtils.debug(LOG_TAG,"onStart");
            }

            @Override
            public void onComplete( SHARE_MEDIA share_media, int i, Map<String, String> map ) {
                LogUtils.debug(LOG_TAG,"onComplete map:"+map.toString());
                Map<String,String> resultMap = new HashMap<String,String>();
                resultMap.put(KEY_LOGIN_RESULT,RESULT_SUCCESS);
                // For any other platform the reply carries only the success key and nothing is
                // saved.
                if(share_media == SHARE_MEDIA.QQ || share_media == SHARE_MEDIA.WEIXIN){
                    String name = "";
                    if(share_media == SHARE_MEDIA.QQ){//qq
                        name = map.get("name");
                    }else{//wechat
                        // WeChat tries name first and falls back to screen_name when name is
                        // missing or empty, e.g. name "" and screen_name "Ann" gives "Ann". QQ
                        // takes name as it is.
                        if(map.containsKey ( "name" ) && !map.get("name").isEmpty ()){
                            name = map.get("name");
                        }else{
                            name = map.get("screen_name");
                        }
                    }
                    String weburl = "";
                    if(share_media == SHARE_MEDIA.QQ){//qq
                        weburl = map.get("profile_image_url");
                    }else{//wechat
                        // Same fallback for the avatar: iconurl first, then profile_image_url.
                        if(map.containsKey ( "iconurl" ) && !map.get("iconurl").isEmpty ()) {
                            weburl = map.get("iconurl");
                        }else{
                            weburl = map.get("profile_image_url");
                        }
                    }

                    String openUid = "";
                    if(share_media == SHARE_MEDIA.QQ ){
                        // QQ identifies the user by openid and WeChat by uid.
                        openUid = map.get ( "openid" );
                    }else{
                        openUid = map.get ( "uid" );
                    }

                    String accessToken = "";
                    // Both spellings of the token key are tried: accessToken first, then
                    // access_token when that is missing or empty.
                    if(map.containsKey ( "accessToken" ) && !map.get("accessToken").isEmpty ()){
                        accessToken = map.get ( "accessToken" );
                    }else{
                        accessToken = map.get ( "access_token" );
                    }

                    resultMap.put(AppConstants.KEY_LOGIN_TYPE,""+(share_media==SHARE_MEDIA.QQ?QQ_TYPE:WECHAT_TYPE));
                    resultMap.put(AppConstants.KEY_LOGIN_NAME,name);
                    resultMap.put(AppConstants.KEY_LOGIN_URL,weburl);
                    resultMap.put(AppConstants.KEY_LOGIN_OPEN_UID,openUid);
                    resultMap.put(AppConstants.KEY_LOGIN_ACCESS_TOKEN,accessToken);

                    //保存当前的登录状态和登录人昵称和头像
                    SharedPreferences prefs = PreferenceHelper.getPrefs(MyApplication.getAppContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(AppConstants.KEY_LOGIN_TYPE,(share_media==SHARE_MEDIA.QQ?QQ_TYPE:WECHAT_TYPE));
                    editor.putString(AppConstants.KEY_LOGIN_NAME,encodeBase64(name));
                    editor.putString(AppConstants.KEY_LOGIN_URL,encodeBase64(weburl));
                    editor.putString(AppConstants.KEY_LOGIN_OPEN_UID,encodeBase64(openUid));
                    editor.putString(AppConstants.KEY_LOGIN_ACCESS_TOKEN,encodeBase64(accessToken));

                    editor.commit();

                }

                result.success(resultMap);

            }

            @Override
            public void onError( SHARE_MEDIA share_media, int i, Throwable throwable ) {
                LogUtils.debug(LOG_TAG,"onError");
                Map<String,String> resultMap = new HashMap<String,String>();
                resultMap.put(KEY_LOGIN_RESULT,RESULT_ERROR);
                resultMap.put(KEY_LOGIN_ERR_MSG,throwable.getMessage());
                result.success(resultMap);
            }

            @Override
            public void onCancel( SHARE_MEDIA share_media, int i ) {
                LogUtils.debug(LOG_TAG,"onCancel");
                Map<String,String> resultMap = new HashMap<String,String>();
                resultMap.put(KEY_LOGIN_RESULT,RESULT_CANCEL);
                result.success(resultMap);
            }
        } );
    }

    /**
     * Base64.DEFAULT adds line breaks to the output. decodeBase64 uses the same flag and accepts
     * them, so stored values round-trip.
     */
    private static String encodeBase64(String content){
        //转换为base64编码
        String encodeContent =  Base64.encodeToString(content.getBytes(), Base64.DEFAULT);
        LogUtils.debug(LOG_TAG,"encoode content:"+content+", encodedContent:"+encodeContent);
        return encodeContent;
    }

    /**
     * Reuses the saved login only when it was made on the requested platform, its name is
     * non-empty and the SDK still holds authorization. Every other case revokes and logs in again
     * through logoutPlatform, which then answers result.
     */
    public static void checkAndLogin(final int platform, final Activity activity, final MethodChannel.Result result){

        final SHARE_MEDIA plat = platform == QQ_TYPE?SHARE_MEDIA.QQ:SHARE_MEDIA.WEIXIN;
        SharedPreferences prefs = PreferenceHelper.getPrefs(MyApplication.getAppContext());
        int preType = prefs.getInt(AppConstants.KEY_LOGIN_TYPE,-1);
        String preName = decodeBase64(prefs.getString(AppConstants.KEY_LOGIN_NAME, ""));
        String preUrl = decodeBase64(prefs.getString(AppConstants.KEY_LOGIN_URL, ""));
        String preOpenUid = decodeBase64 ( prefs.getString ( AppConstants.KEY_LOGIN_OPEN_UID, "" ) );
        String preAccessToken = decodeBase64 ( prefs.getString ( AppConstants.KEY_LOGIN_ACCESS_TOKEN, "" ) );

        //不一致
        if(preType!=platform){
            //登出并登陆
            logoutPlatform ( platform, activity, true, result );
            return;
        }

        //检查保存的数据和缓存的信息是否一致
        if(!TextUtils.isEmpty(preName) && UMShareAPI.get ( activity ).isAuthorize ( activity, plat)){
            Map<String,String> resultMap = new HashMap<String,String>();
            resultMap.put(KEY_LOGIN_RESULT,RESULT_SUCCESS);
            resultMap.put(AppConstants.KEY_LOGIN_TYPE,""+(plat == SHARE_MEDIA.QQ?QQ_TYPE:WECHAT_TYPE));
            resultMap.put(AppConstants.KEY_LOGIN_NAME,preName);
            resultMap.put(AppConstants.KEY_LOGIN_URL,preUrl);
            resultMap.put(AppConstants.KEY_LOGIN_OPEN_UID,preOpenUid);
            resultMap.put(AppConstants.KEY_LOGIN_ACCESS_TOKEN,preAccessToken);
            result.success(resultMap);
        }else{//数据不一致，触发登出和登录事件
            logoutPlatform(platform, activity,true, result);
        }

    }

    /**
     * Both revokes run asynchronously with reLogin false and a null result, so this neither waits
     * for them nor reports their failures. Preferences are cleared and success is sent at once.
     */
    public static void logoutAll(final Activity activity, final MethodChannel.Result result){
        logoutPlatform ( WECHAT_TYPE, activity, false, null );
        logoutPlatform ( QQ_TYPE, activity, false, null );

        //清除保存的登录状态和登录人昵称和头像
        SharedPreferences prefs = PreferenceHelper.getPrefs(MyApplication.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Resetting to -1 makes checkLoginState report logged out and makes checkAndLogin always
        // start a fresh login.
        editor.putInt(AppConstants.KEY_LOGIN_TYPE,-1);
        editor.putString(AppConstants.KEY_LOGIN_NAME,"");
        editor.putString(AppConstants.KEY_LOGIN_URL,"");
        editor.putString(AppConstants.KEY_LOGIN_OPEN_UID,"");
        editor.putString(AppConstants.KEY_LOGIN_ACCESS_TOKEN,"");

        editor.commit();

        Map<String,String> resultMap = new HashMap<String,String>();
        resultMap.put(KEY_LOGIN_RESULT,RESULT_SUCCESS);
        resultMap.put(AppConstants.KEY_LOGIN_NAME,"");
        resultMap.put(AppConstants.KEY_LOGIN_URL,"");
        resultMap.put(AppConstants.KEY_LOGIN_OPEN_UID,"");
        resultMap.put(AppConstants.KEY_LOGIN_ACCESS_TOKEN,"");
        result.success(resultMap);

    }
}
