// Stand-in for the Umeng social SDK (a sign-in service): the platforms that the app signs in with.
package com.umeng.socialize.bean;

/**
 * Two platforms only; the real enum lists many more.
 */
public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    QQ("com.tencent.mobileqq");

    public final String packageName;

    SHARE_MEDIA(String packageName) {
        this.packageName = packageName;
    }
}
