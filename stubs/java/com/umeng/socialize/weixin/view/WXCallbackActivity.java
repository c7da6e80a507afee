// Stand-in for the Umeng social SDK (a sign-in service): the activity that WeChat calls back.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

/**
 * Empty here; the real one handles WeChat's sign-in response.
 */
public class WXCallbackActivity extends Activity {
}
