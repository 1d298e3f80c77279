/*
 * Groups static string fields: AK and SK are public, while appid and bucket are package-private.
 */
package com.norsanix.wendaolesson.model;

public class BaiduInfo {
    static String          appid = "";
    public static String          AK  = "";
    public static String          SK  = "";
    static String          bucket = "";

}
