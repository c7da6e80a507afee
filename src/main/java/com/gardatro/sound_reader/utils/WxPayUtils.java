/*
 * Builds and sends a WeChat Pay app request from a JSON object. startWechatPay fills a PayReq with
 * the merchant and prepay ids from the JSON, a fresh random nonce and a timestamp in seconds. It
 * signs the six fields by joining them as key=value pairs, appending the API key and taking an
 * uppercase MD5 hex digest. It returns true only once the request has been passed to the WeChat
 * API.
 */
package com.gardatro.sound_reader.utils;

import com.gardatro.sound_reader.MyApplication;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

import org.json.JSONObject;

public class WxPayUtils {
    static String TAG = "PayUtils";
    static int PAY_TYPE_WECHAT = 0;
    static int PAY_TYPE_ALT = 1;

    static String KEY_PAY_TYPE = "key_pay_type";

    static String KEY_PAY_PRODUCT_ID = "key_pay_product_id";

    //将Byte数组转成成16进制字符串
    static String bytesToHex(byte[] bytes){
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Lowercase, two digits per byte: 0x0A gives "a", which is padded to "0a"; 0xFF gives
            // "ff".
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if(hex.length()==1) hex = '0'+hex;
            ret.append(hex);
        }
        return ret.toString();
    }

    static String buildAppSign(List<String> keys, Map<String,String> reqMap, String apiKey){//签名
        // Keys [appid, noncestr] with values A and N give "appid=A&noncestr=N", then "&key=K" is
        // appended before hashing.
        String stringA = buildQueryString(keys, reqMap);//拼字符串
        String stringSignTemp = stringA+"&key="+apiKey;
        String appSign =  md5(stringSignTemp).toUpperCase();
        LogUtils.debug(TAG,"genAppSign = "+appSign);
        return appSign;
    }

    /**
     * 16 random bytes give a 32-character lowercase hex string.
     */
    static String generateNonceStr() {
        SecureRandom random = new SecureRandom();
        byte[] nonceBytes = new byte[16];
        random.nextBytes(nonceBytes);
        String nonceStr = bytesToHex(nonceBytes);
        LogUtils.debug( TAG, "genNonceStr = " + nonceStr );
        return nonceStr;
    }

    static String buildQueryString(List<String> keys, Map<String,String> paramsMap){
        StringBuilder queryStr = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            // A key absent from the map is written as "key=null".
            queryStr.append(keys.get(i)).append('=').append(paramsMap.get(keys.get(i)));
            if(i!=keys.size()-1) queryStr.append('&');
        }
        return queryStr.toString();
    }

    /**
     * Returns "" if digesting fails; buildAppSign uppercases that to "" and startWechatPay then
     * rejects it. getBytes uses the platform default charset.
     */
    static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md.digest(str.getBytes());
            return bytesToHex(md5Bytes);
        }catch (Exception e){
            return "";
        }
    }

    public static boolean startWechatPay(JSONObject payInfo){
        LogUtils.debug( TAG, "startPayReq = " + payInfo.toString() );
        try {
            // getString throws on a missing key. That, or a non-numeric type in parseInt, lands in
            // the catch and returns false.
            String payType = payInfo.getString( KEY_PAY_TYPE);
            if(payType == null || payType.isEmpty()){
                return false;
            }

            if(Integer.parseInt(payType) == PAY_TYPE_WECHAT){
                IWXAPI wxApi = MyApplication.getWxApi(MyApplication.getAppContext());
                if(wxApi == null) return false;
                // Rejects installed WeChat versions below the SDK's minimum for payments.
                boolean isPaySupported = wxApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
                if(!isPaySupported){
                    return false;
                }

                String apiKey = payInfo.getString("key");
                PayReq payReq = new PayReq();
                payReq.appId = "YOUR_WECHAT_APP_ID";
                payReq.partnerId = payInfo.getString("mch");
                payReq.prepayId = payInfo.getString("prepayid");

                payReq.packageValue = "Sign=WXPay";
                payReq.nonceStr = generateNonceStr();
                // Whole seconds, e.g. 1234567890123 ms gives "1234567890".
                payReq.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

                // The keys are in ascending name order, and this list order is the order in which
                // they appear in the signed string.
                List<String> signParams = new ArrayList<>();
                signParams.add("appid");
                signParams.add("noncestr");
                signParams.add("package");
                signParams.add("partnerid");
                signParams.add("prepayid");
                signParams.add("timestamp");

                Map<String,String> paramsMap = new HashMap<>();
                paramsMap.put("appid", payReq.appId);
                paramsMap.put("noncestr", payReq.nonceStr);
                paramsMap.put("package", payReq.packageValue);
                paramsMap.put("partnerid", payReq.partnerId);
                paramsMap.put("prepayid", payReq.prepayId);
                paramsMap.put("timestamp", payReq.timeStamp);

                payReq.sign = buildAppSign(signParams, paramsMap, apiKey);

                if(payReq.sign==null || payReq.sign.isEmpty()) return false;

                wxApi.sendReq(payReq);
                return true;

            }

        } catch (Exception e) {
            return false;
        }
        // Reached when the pay type parses but is not PAY_TYPE_WECHAT.
        return false;
    }
}
