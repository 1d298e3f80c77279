/*
 * Draws a pie of six equal 60-degree sectors, one for each entry of the DurationInfo durations
 * array, with a sweep-in animation. The pie starts at 12 o'clock and runs clockwise. onSizeChanged
 * sizes the circle and text from the view height. onDraw grows mMaxDegree by 9 degrees per frame
 * and reposts itself until the full circle is reached, then draws the final pie with duration
 * labels, white dividers and hour marks. setDurationInfo swaps the data and requests a redraw but
 * keeps the animation angle, so data set after the sweep finishes goes straight into the final
 * pie.
 */
package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norsanix.wendaolesson.model.DurationInfo;
import com.norsanix.wendaolesson.utils.Logger;

public class AchievementRoundView extends View {
    /**
     * Sector fill colours, picked by index modulo 3, so sectors 0 and 3, 1 and 4, and 2 and 5
     * share a colour.
     */
    private final String[] mColors = {"#ffdede", "#ffedca", "#e1ffe3"};
    /**
     * Swept angle in degrees of the intro animation; it goes from 0 to 360 in steps of 9, so the
     * sweep takes 40 redraws, and it is never reset.
     */
    private int mMaxDegree = 0;
    private int mCenterX;
    private int mCenterY;
    private int mRadius;
    private Paint mArcPaint;
    private Paint mTextPaint;
    private Paint mLinePaint;
    /**
     * Six "0" entries let onDraw index positions 0 to 5 and paint every sector grey before real
     * data arrives.
     */
    private DurationInfo mDurationInfo = new DurationInfo("0", "0", "0", "0", "0", "0");

    public AchievementRoundView(Context context) {
        super(context);
        initUtils();
    }

    public AchievementRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUtils();
    }

    public AchievementRoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUtils();
    }


    private void initUtils() {
        mArcPaint = new Paint();
        mTextPaint = new Paint();
        mLinePaint = new Paint();
        mLinePaint.setStrokeWidth(4);
        mLinePaint.setColor(Color.WHITE);

        mTextPaint.setColor(Color.parseColor("#666666"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        mCenterX = w / 2;
        mCenterY = h / 2 ;
        // The radius is 40% of the height, so the circle is 0.8h across and the width is not
        // considered; e.g. h = 500 gives radius 200 and text size 200 / 8 = 25 px.
        mRadius = Float.valueOf((float) (0.4 * h)).intValue();
        Logger.i("TAG", "w:" + w + " h:" + h + " mRadius:" + mRadius);
        mTextPaint.setTextSize(mRadius / 8);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paint's default style is fill, so this paints the whole view white as a background for
        // the pie.
        canvas.drawRect(0, 0, mCenterX * 2, mCenterY * 2, mLinePaint);
        RectF rect = new RectF(mCenterX - mRadius, mCenterY - mRadius, mCenterX + mRadius, mCenterY + mRadius);

        int startAngle = -90;
        int basicArc = 60;
        int colorIndex;
        // Number of sectors reached by the current sweep, rounded up; e.g. mMaxDegree 135 gives
        // 135 / 60 + 1 = 3, drawn as 60, 60 and 135 - 120 = 15 degrees. At 0 nothing is drawn.
        int colorNum = mMaxDegree % basicArc == 0 ? mMaxDegree / basicArc : mMaxDegree / basicArc + 1;
        String colorNull = "#f0f0f0";
        for (int i = 0; i < colorNum; i++) {
            if (i == colorNum - 1) {
                // A duration of exactly "0" is shown in the neutral grey instead of a sector
                // colour.
                if (mDurationInfo.getDurations()[i].equals("0")) {
                    mArcPaint.setColor(Color.parseColor(colorNull));
                } else {
                    colorIndex = i % 3;
                    mArcPaint.setColor(Color.parseColor(mColors[colorIndex]));
                }
                canvas.drawArc(rect, startAngle, mMaxDegree - i * basicArc, true, mArcPaint);
                startAngle += mMaxDegree - i * basicArc;
            } else {
                if (mDurationInfo.getDurations()[i].equals("0")) {
                    mArcPaint.setColor(Color.parseColor(colorNull));
                } else {
                    colorIndex = i % 3;
                    mArcPaint.setColor(Color.parseColor(mColors[colorIndex]));
                }

                canvas.drawArc(rect, startAngle, basicArc, true, mArcPaint);
                startAngle += basicArc;
            }
        }

        if (mMaxDegree < 360) {
            mMaxDegree += 9;
            // Schedules the next frame about 2 ms later; the angle reached here is drawn on that
            // next pass.
            postInvalidateDelayed(2);
        } else {
            startAngle = -90;
            // Final pass over all six sectors; it runs on every redraw once the sweep is complete,
            // including redraws triggered by setDurationInfo.
            for (int i = 0; i < 6; i++) {
                if (mDurationInfo.getDurations()[i].equals("0")) {
                    mArcPaint.setColor(Color.parseColor(colorNull));
                    canvas.drawArc(rect, startAngle, basicArc, true, mArcPaint);
                } else {
                    colorIndex = i % 3;
                    mArcPaint.setColor(Color.parseColor(mColors[colorIndex]));
                    canvas.drawArc(rect, startAngle, basicArc, true, mArcPaint);
                    int centerAngle = startAngle + basicArc / 2;
                    float textWidth = mTextPaint.measureText(mDurationInfo.getDurations()[i]);
                    // Labels sit at two thirds of the radius along the sector's middle angle,
                    // shifted left and up by a fraction of the text width and size to roughly
                    // center them.
                    float startTextX = (float) (mCenterX - textWidth / 1.7 + mRadius * Math.cos(Math.toRadians(centerAngle)) / 1.5);
                    float startTextY = (float) (mCenterY - mTextPaint.getTextSize() / 4 + mRadius * Math.sin(Math.toRadians(centerAngle)) / 1.5);
                    canvas.drawText(mDurationInfo.getDurations()[i], startTextX, startTextY, mTextPaint);
                }
                float borderEndX = (float) (mCenterX + mRadius * Math.cos(Math.toRadians(startAngle)));
                float borderEndY = (float) (mCenterY + mRadius * Math.sin(Math.toRadians(startAngle)));
                canvas.drawLine(mCenterX, mCenterY, borderEndX, borderEndY, mLinePaint);
                // Hour marks at the sector boundaries read 6, 9, 12, 15, 18 and 21, and only the
                // first, at 12 o'clock, gets "AM" appended.
                String timeScale=Integer.toString(i*3+6);
                if(i==0) {
                    timeScale+="AM";
                }
                float startScaleX=0;
                // Places the mark beside the rim point: centered when the divider is vertical, to
                // the left on the left half, and 10 px to the right on the right half. The
                // vertical branch below likewise puts it above, below or level with the rim point.
                if(mCenterX==borderEndX) {
                    startScaleX=mCenterX-mTextPaint.measureText(timeScale)/2;
                }else if(mCenterX>borderEndX) {
                    startScaleX=borderEndX-5-mTextPaint.measureText(timeScale);
                }else {
                    startScaleX=borderEndX+10;
                }

                float startScaleY=0;
                if(mCenterY==borderEndY) {
                    startScaleY=mCenterY+mTextPaint.getTextSize()/2;
                }else if(mCenterY>borderEndY) {
                    startScaleY=borderEndY-6;
                }else {
                    startScaleY=borderEndY+mTextPaint.getTextSize()+5;
                }
                canvas.drawText(timeScale, startScaleX, startScaleY, mTextPaint);
                startAngle += basicArc;
            }
        }

    }


    /**
     * 给View提供数据
     */
    public void setDurationInfo(DurationInfo durationInfo) {
        // Null is ignored and the previous data stays on screen.
        if (durationInfo != null) {
            mDurationInfo = durationInfo;
            invalidate();
        }
    }
}
