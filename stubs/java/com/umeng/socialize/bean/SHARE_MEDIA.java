// Stand-in for the Umeng share SDK's SHARE_MEDIA (sign-in and share service): the platforms this
// app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    QZONE,
    WEIXIN,
    WEIXIN_CIRCLE,
    SINA
}
