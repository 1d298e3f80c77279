/*
 * Holds one public string constant, APP_ID, for the WeChat package.
 */
package com.norsanix.wendaolesson.wxapi;

public class Constants {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
}
