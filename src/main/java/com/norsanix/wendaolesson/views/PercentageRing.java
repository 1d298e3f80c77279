/*
 * Draws a filled disc inside a grey ring whose coloured arc grows clockwise from the top to show a
 * percentage, labelled either with the percentage or with a time string. setTargetPercent or
 * setTime sets the goal. While the shown value is below the goal, each onDraw raises it by 2
 * points and schedules another frame. Every size derives from mRadius, which is read from XML and
 * shrunk in onMeasure when the ring would not fit. onMeasure also computes the centre and the arc
 * bounds that onDraw uses, so drawing relies on measuring having run.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Utils;

public class PercentageRing extends View {
    private Paint textPaint; // 画笔
    private Paint mPaintCircle;
    private Paint mArcPaint;
    private Paint mArcBgPaint;
    private RectF mArcRF;
    private float startSweepValue; // 起始角度
    private float currentAngle; // 当前画多少角度后结束

    /**
     * These defaults match the XML fallbacks; they must be set before init, which copies them into
     * the paints.
     */
    private int circleBackground = 0xffafb4db;
    private int ringColor = 0xff6950a1;
    private int textColor = Color.WHITE;

    private int circleX;
    private int circleY;
    /**
     * Base size in pixels: the disc radius, with the ring's stroke centred 1.75 radii from the
     * centre.
     */
    private int mRadius = 60;
    /**
     * Percentages run 0–100, and 100 maps to a full 360° arc.
     */
    private float targetPercentage; // 目标百分比
    private float currentPercentage; // 当前百分比

    private int mTextSize;

    private String mTime = "00:00:00";
    /**
     * Chooses whether onDraw labels the ring with mTime or with the percentage.
     */
    private boolean isDrawTime = false;

    public PercentageRing(Context context) {
        super(context);
        init();
    }

    public PercentageRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init because init sizes and colours the paints from these
        // fields.
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.PercentageRing);
        circleBackground = typeArray.getColor(R.styleable.PercentageRing_circleBackground, 0xffafb4db);
        ringColor = typeArray.getColor(R.styleable.PercentageRing_ringColor, 0xff6950a1);
        mRadius = typeArray.getInt(R.styleable.PercentageRing_ringRadius, 60);
        textColor = typeArray.getColor(R.styleable.PercentageRing_ringTextColor, Color.WHITE);
        typeArray.recycle();
        init();
    }

    public PercentageRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // -90° starts the arc at 12 o'clock, and positive sweeps go clockwise.
        startSweepValue = -90f;
        currentAngle = 0;
        currentPercentage = 0;
        mPaintCircle = new Paint();
        mPaintCircle.setAntiAlias(true);// 设置画笔为抗锯齿
        mPaintCircle.setColor(circleBackground); // 设置画笔颜色
        mPaintCircle.setStyle(Paint.Style.FILL); // 设置画笔风格

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth((float) (mRadius * 0.025));
        // Text is 0.7 radius high: radius 60 gives 42-pixel text.
        textPaint.setTextSize((float) (mRadius * 0.7));
        textPaint.setTextAlign(Paint.Align.CENTER); // 绘制风格:居中

        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        mArcPaint.setColor(ringColor);// 设置颜色
        mArcPaint.setStyle(Style.STROKE);
        // A stroke of half a radius centred on the 1.75-radius arc fills the band from 1.5 to 2
        // radii.
        mArcPaint.setStrokeWidth((float) (mRadius * 0.5)); // 设置绘制宽度

        mArcBgPaint = new Paint();
        mArcBgPaint.setAntiAlias(true);
        int BGColor = 0xfff0f0f0;
        mArcBgPaint.setColor(BGColor);
        mArcBgPaint.setStyle(Style.STROKE);
        mArcBgPaint.setStrokeWidth((float) (mRadius * 0.5));

        // Cached as an int for the baseline offset in onDraw.
        mTextSize = (int) textPaint.getTextSize();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 调用measure方法设置宽高
        setMeasuredDimension(measure(widthMeasureSpec), measure(widthMeasureSpec));

        circleX = getMeasuredWidth() / 2; // 获取当前自定义view的中心点
        // Both dimensions were measured from the width spec, so circleY equals circleX.
        circleY = getMeasuredHeight() / 2;
        // The ring's outer edge lies at 1.75 × radius plus half the 0.5 × radius stroke, 2 × radius.
        // When that passes half the width, the radius shrinks so that the edge, now 1.75 plus half
        // the 0.75 × radius stroke, meets it. For example, width 200 gives circleX 100 and
        // mRadius 100 / 2.125 = 47.
        if (mRadius * 2 > circleX) {
            mRadius = (int) (circleX / 2.125);
            textPaint.setStrokeWidth((float) (mRadius * 0.025));
            textPaint.setTextSize((float) (mRadius * 0.7));
            mArcPaint.setStrokeWidth((float) (mRadius * 0.75));
            mArcBgPaint.setStrokeWidth((float) (mRadius * 0.75));
            mTextSize = (int) textPaint.getTextSize();
        }
        // Square bounds with half-side 1.75 × mRadius around the centre; the arc's stroke is
        // centred on this outline.
        mArcRF = new RectF((float) (circleX - mRadius * 1.75), (float) (circleX - mRadius * 1.75), (float) (circleX + mRadius * 1.75),
                (float) (circleY + mRadius * 1.75));
    }

    /**
     * EXACTLY returns the given size; otherwise the result is 4 × mRadius, the ring's outer
     * diameter, capped by the limit under AT_MOST. With radius 60 and an AT_MOST limit of 200 the
     * result is 200.
     */
    private int measure(int measureSpec) {
        int result = 0;
        // 获得宽或高的测量模式
        int modeMeasure = MeasureSpec.getMode(measureSpec);
        // 获得宽或高的测量大小
        int sizeMeasure = MeasureSpec.getSize(measureSpec);

        if (modeMeasure == MeasureSpec.EXACTLY) {// 确切的值和match_parent
            result = sizeMeasure;
        } else {
            result = mRadius * 2 * 2;
            if (modeMeasure == MeasureSpec.AT_MOST) {// wrap_content
                result = Math.min(result, sizeMeasure);
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Full grey track first, then the disc, then the coloured arc over the track.
        canvas.drawArc(mArcRF, startSweepValue, 360, false, mArcBgPaint);
        canvas.drawCircle(circleX, circleY, mRadius, mPaintCircle);
        canvas.drawArc(mArcRF, startSweepValue, currentAngle, false, mArcPaint);
        if (isDrawTime) {
            // Adding a quarter of the text size lowers the baseline so the text sits roughly
            // centred: 42-pixel text gives an offset of 10.
            canvas.drawText(mTime, circleX, circleY + mTextSize / 4, textPaint); // 时间
        } else {
            canvas.drawText(Utils.transformFloatToString(currentPercentage) + "%", circleX, circleY + mTextSize / 4, textPaint);
        }

        // The value only moves upward, so a target below the current value leaves the arc where it
        // is. Target 37 steps 0, 2, … 36, then clamps to 37 for an angle of 133.2°.
        if (currentPercentage < targetPercentage) {
            currentPercentage += 2;
            if (currentPercentage > targetPercentage) {
                currentPercentage = targetPercentage;
            }
            currentAngle = currentPercentage * 3.6f;
            // Requests the next frame after 2 ms, which repeats until the target is reached.
            postInvalidateDelayed(2);
        }
    }

    /**
     *
     * @param f
     *            百分比数值。
     */
    public void setTargetPercent(float f) {
        // Does not invalidate; the animation starts on the next draw.
        this.targetPercentage = f;
        this.isDrawTime = false;
    }

    public void setTime(String time) {
        this.isDrawTime = true;
        this.mTime = time;
        // With a time label, the arc always aims at 80 % (288°).
        targetPercentage = 80;
    }

    public float getTextSize() {
        // Returns one third of the current label text size.
        return textPaint.getTextSize() / (float) 3.0;
    }
}
