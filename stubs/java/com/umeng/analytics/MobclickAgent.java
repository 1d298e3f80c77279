// Stand-in for the Umeng analytics SDK's MobclickAgent (analytics service): calls do nothing.
package com.umeng.analytics;

public class MobclickAgent {
    private MobclickAgent() {
    }

    public static void onProfileSignIn(String userId) {
    }

    public static void onProfileSignOff() {
    }
}
