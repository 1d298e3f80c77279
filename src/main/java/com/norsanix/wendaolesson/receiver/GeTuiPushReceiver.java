/*
 * Handles broadcasts from the push SDK, choosing behaviour from an integer "action" extra. A
 * non-null pass-through payload forces a logged-in user out: the in-memory user and stored token
 * are cleared, then the app either records a pending forced logout in Preferences or, if its own
 * activity is on top, stops the course player and opens LoginActivity. A client-ID broadcast
 * stores the ID through Preferences. isRunningBackground picks between those logout paths by
 * looking at the top activity of the most recent task. formatTime is a standalone static date
 * formatter.
 */
package com.norsanix.wendaolesson.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Preferences;

import java.util.Calendar;
import java.util.List;

public class GeTuiPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("zxxtag", "GeTui Receiver action:" + intent.getAction());
        Bundle bundle = intent.getExtras();
        // The code is read from the extras Bundle, not from the intent action logged above; any
        // code other than the two cases falls through to default and is ignored.
        switch (bundle.getInt("action")) {
            // 接受透传消息----即推送
            case 10001:
                // The payload bytes are never parsed: a non-null payload alone is enough, and
                // nothing happens unless a user is currently logged in.
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {
                    if (Global.getInstance().isLogin()) {
                        // Session data is cleared before the branch, so both the background and
                        // foreground paths end with no user and no token.
                        Global.getInstance().setUser(null);
                        Preferences.clearUserAndToken();
                        if (isRunningBackground(context)) {
                            // No activity is started from the background; the flag plus the
                            // current time are left in Preferences for the app to act on later.
                            Preferences.setForceLogout(true, System.currentTimeMillis());
                        } else {
                            if (CourseDetailActivity.getInstance() != null) {
                                // The course detail screen may not exist, hence the null check;
                                // its player is cleared before login is shown.
                                CourseDetailActivity.getInstance().clearPlayer();
                            }
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.putExtra("from", LoginActivity.DATA_FROM_FORCE_LOGOUT);
                            // The context here comes from a receiver, not an activity, so Android
                            // requires FLAG_ACTIVITY_NEW_TASK for startActivity.
                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(loginIntent);
                        }

                        // Runs on both paths, so the analytics profile is signed off whenever a
                        // logged-in user is logged out here.
                        MobclickAgent.onProfileSignOff();
                    }
                }
                break;
            // 获取ClientID(CID)
            case 10002:
                String cid = bundle.getString("clientid");
                Logger.i("tag", "clientid:" + cid);
                // Saved as given; if the extra is missing, getString returns null and that null is
                // what gets stored.
                Preferences.saveClientID(cid);
                break;
            default:
                break;
        }
    }

    private boolean isRunningBackground(Context ctx) {
        // Starts as true, so an empty task list, or a top activity from another package, counts as
        // background.
        boolean inBackground = true;
        // 栈顶Activity属于本应用时视为在前台
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single most recent task is requested; its top activity alone decides the
        // answer.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (!taskList.isEmpty()) {
            ActivityManager.RunningTaskInfo taskInfo = taskList.get(0);
            ComponentName component = taskInfo.topActivity;
            if (component.getPackageName().equals(ctx.getPackageName())) {
                inBackground = false;
                Logger.i("zxxtag", "isRunningBackGround:" + inBackground + "   topActivity.packge:" + component.getPackageName());
            }
        }
        Logger.i("zxxtag", "isRunningBackGround:" + inBackground);
        return inBackground;
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1; numbers are not zero-padded, so a time of 9:05
     * gives hour "9" and minute "5", each followed by its localized unit string.
     */
    public static String formatTime(long timeNum) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeNum);
        return calendar.get(Calendar.YEAR)
                + CourseApplication.getContext().getString(R.string.str_year)
                + (calendar.get(Calendar.MONTH) + 1)
                + CourseApplication.getContext().getString(R.string.str_month) +
                calendar.get(Calendar.DAY_OF_MONTH) +
                CourseApplication.getContext().getString(R.string.str_day) +
                calendar.get(Calendar.HOUR_OF_DAY) +
                CourseApplication.getContext().getString(R.string.str_hour) +
                calendar.get(Calendar.MINUTE) +
                CourseApplication.getContext().getString(R.string.str_minute);
    }
}
