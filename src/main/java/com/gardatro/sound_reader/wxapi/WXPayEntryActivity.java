/*
 * Receives WeChat payment results and passes them to the app. Both onCreate and onNewIntent hand
 * the incoming intent to the IWXAPI instance, which calls back onReq or onResp. For a payment
 * response, onResp shows a toast, reports success as a boolean to NativeChannelBridge and then
 * closes the activity.
 */
package com.gardatro.sound_reader.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.gardatro.sound_reader.NativeChannelBridge;
import com.gardatro.sound_reader.utils.LogUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate, which must run before onNewIntent can use it.
     */
    private IWXAPI wxApi;
    private static final String logTag = "WXPayEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newer intent instead
        // of the one that first launched the activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtils.debug(logTag, "onPayFinish, errCode = " + resp.errCode);
        // Only payment responses are handled here; a response of any other type leaves the
        // activity open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // An errCode of 0 is the SDK's success code; every other value, including a user
            // cancel, counts as a failure.
            if (resp.errCode == 0) {
                Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "支付失败，请重试", Toast.LENGTH_SHORT).show();
            }
            // The bridge is told only whether the payment succeeded, not the error code, and
            // finish() then closes this activity.
            NativeChannelBridge.Companion.getInstance().notifyPayResult(resp.errCode == 0);
            finish();
        }
    }
}
