/*
 * Keeps study time in seconds for six time-of-day slots, a total in seconds and a defeat rate held
 * as text. setDurations fills all three from a JSON object whose numbers are strings. The getters
 * then format them: each slot as minutes and seconds, the total with hours, and the rate as a
 * percentage.
 */
package com.norsanix.wendaolesson.model;

import com.norsanix.wendaolesson.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 耗时信息
 */
public class DurationInfo {
    /**
     * Six slots in order: 6-9, 9-12, 12-15, 15-18 and 18-21, with slot 5 also absorbing the 0-3
     * and 3-6 counts.
     */
    private int[] mDurations;

    /**
     * A fraction kept as text until getTimeDefeatRate parses it; the default parses to 0.
     */
    private String mDefeateRate = "0.0000";

    private int mSumDuration = 0;

    /**
     * Allocates the six slots, all zero, so setDurations can fill them.
     */
    DurationInfo() {
        mDurations = new int[6];
    }

    /**
     * Each argument must be an integer string; Integer.parseInt throws NumberFormatException
     * otherwise.
     */
    public DurationInfo(String mdt69, String mdt912, String mdt1215,
                        String mdt1518, String mdt1821, String mdt2124) {
        mDurations = new int[6];
        mDurations[0] = Integer.parseInt(mdt69);
        mDurations[1] = Integer.parseInt(mdt912);
        mDurations[2] = Integer.parseInt(mdt1215);
        mDurations[3] = Integer.parseInt(mdt1518);
        mDurations[4] = Integer.parseInt(mdt1821);
        mDurations[5] = Integer.parseInt(mdt2124);
    }

    /**
     * If a key is missing, JSONException is printed and slots already parsed keep their new
     * values, while the rest keep their old ones. The values must be integer strings.
     */
    public void setDurations(JSONObject duration) {
        try {
            mDurations[0] = Integer.parseInt(duration.getString("t69"));
            mDurations[1] = Integer.parseInt(duration.getString("t912"));
            mDurations[2] = Integer.parseInt(duration.getString("t1215"));
            mDurations[3] = Integer.parseInt(duration.getString("t1518"));
            mDurations[4] = Integer.parseInt(duration.getString("t1821"));
            // 晚于21点
            mDurations[5] = Integer.parseInt(duration.getString("t03"))
                    + Integer.parseInt(duration.getString("t36"))
                    + Integer.parseInt(duration.getString("t2124"));
            // 胜率
            setDefeateRate(duration.getString("t_win"));
            // 总时长
            setSumDuration(duration.getString("tsum"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDefeateRate(String mRate) {
        mDefeateRate = mRate;
    }

    public void setSumDuration(String mSum) {
        // "tsum" must be an integer string of seconds.
        mSumDuration = Integer.parseInt(mSum);
    }

    /**
     * Slots are formatted without an hour part, so 3725 seconds shows as 62'5".
     */
    public String[] getDurations() {
        String[] strTimes = new String[6];
        for( int i = 0; i < mDurations.length; i++ ) {
            strTimes[i] = calcucateTime(mDurations[i], false);
        }
        return strTimes;
    }

    /**
     * Splits seconds into minutes and seconds, and into hours too when asked. Example: 3725 with
     * hours gives 1:2'5", and 125 gives 2'5" because the hour part appears only when it is above
     * 0. An input of 0 returns "0".
     */
    private String calcucateTime(int timeInSecond, boolean mIsNeedHour) {
        String strAnswerTime = "";

        if( timeInSecond != 0 ) {
            int mSecond = timeInSecond % 60;
            int mMinitue = timeInSecond / 60;
            if( mIsNeedHour ) {
                int mHour = mMinitue / 60;
                mMinitue = mMinitue % 60;
                if ( mHour > 0 ) {
                    strAnswerTime += ( formatTimeNumber(mHour) + ":" );
                }
                // 有小时
                strAnswerTime += ( formatTimeNumber(mMinitue) + "'" + formatTimeNumber(mSecond) + "\"" );
            }
            else {
                // 无小时
                strAnswerTime += ( formatTimeNumber(mMinitue) + "'" + formatTimeNumber(mSecond) + "\"" );
            }
        }
        else {
            strAnswerTime += Integer.toString(0);
        }
        return strAnswerTime;
    }

    /**
     * No zero padding, so 5 gives "5", not "05".
     */
    private String formatTimeNumber( int number ) {
        return Integer.toString(number);
    }

    /**
     * The total is the only value formatted with an hour part.
     */
    public String getSumDuration() {
        return calcucateTime(mSumDuration, true);
    }

    /**
     * mDefeateRate must parse as a float, or Float.parseFloat throws NumberFormatException.
     */
    public String getTimeDefeatRate() {
        // 转换成四舍五入后，精度为两位的百分数
        return
                Utils.transformFloatToString(Utils.transformPercent(Float
                        .parseFloat(mDefeateRate)))
                        + "%";
    }
}
