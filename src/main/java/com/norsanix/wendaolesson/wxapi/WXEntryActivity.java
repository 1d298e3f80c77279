/*
 * Declares an empty activity whose WeChat callback handling comes entirely from
 * WXCallbackActivity.
 */
package com.norsanix.wendaolesson.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends  WXCallbackActivity {
}
