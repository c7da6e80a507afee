/*
 * Declares an activity that takes all of its behaviour from the Umeng WeChat callback activity it
 * extends.
 */
package com.gardatro.sound_reader.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
