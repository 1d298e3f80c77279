/*
 * Shows a list of strings as TextViews inside a ViewFlipper and cycles through them vertically at
 * a fixed interval, using in and out animations loaded from anim resources. The constructor reads
 * the interval, animation duration, text size and color from XML attributes. Text comes in either
 * as a list used as is, or as one string that is cut into width-sized chunks once the view has
 * been laid out. Each path ends in start(), which rebuilds the children from mNotices, the shared
 * buffer that splitting appends to.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Des：垂直滚动View
 */
public class VerticalMarqueeView extends ViewFlipper {


    /**
     * Milliseconds between flips, passed to setFlipInterval.
     */
    private int mInterval = 2000;
    /**
     * Applied only when the attribute is present; otherwise the anim resources keep their own
     * durations.
     */
    private int mAnimDuration = 500;
    /**
     * Kept in sp, because TextView.setTextSize(float) takes sp, and it is also used as the
     * per-character width in startWithFixedWidth.
     */
    private int mTextSize = 14;
    private int mTextColor = 0xffffffff;
    private List<String> mNotices;
    private Context mContext;


    public VerticalMarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mContext = context;
        if (mNotices == null) {
            mNotices = new ArrayList<>();
        }


        // defStyleAttr is always 0 from the single constructor.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.VerticalMarqueeViewStyle, defStyleAttr, 0);
        mInterval = typedArray.getInteger(R.styleable.VerticalMarqueeViewStyle_marqueeInterval, mInterval);
        //设置了时长
        boolean isSetAnimDuration = typedArray.hasValue(R.styleable.VerticalMarqueeViewStyle_marqueeAnimDuration);
        mAnimDuration = typedArray.getInteger(R.styleable.VerticalMarqueeViewStyle_marqueeAnimDuration, mAnimDuration);
        if (typedArray.hasValue(R.styleable.VerticalMarqueeViewStyle_marqueeTextSize)) {
            // getDimension returns pixels, so the value is converted back before use.
            mTextSize = (int) typedArray.getDimension(R.styleable.VerticalMarqueeViewStyle_marqueeTextSize, mTextSize);
            //px -> sp
            mTextSize = DisplayUtil.px2sp(mContext, mTextSize);
        }
        mTextColor = typedArray.getColor(R.styleable.VerticalMarqueeViewStyle_marqueeTextColor, mTextColor);
        typedArray.recycle();

        setFlipInterval(mInterval);
        Animation animIn = AnimationUtils.loadAnimation(mContext, R.anim.anim_verticalmarquee_in);
        if (isSetAnimDuration)
            animIn.setDuration(mAnimDuration);
        setInAnimation(animIn);
        Animation animOut = AnimationUtils.loadAnimation(mContext, R.anim.anim_verticalmarquee_out);
        if (isSetAnimDuration)
            animOut.setDuration(mAnimDuration);
        setOutAnimation(animOut);
    }

    /**
     * 通过文本的宽度分割出每行显示的文字
     *
     * @param notice 滚动内容
     */
    public void startWithText(final String notice) {
        if (!TextUtils.isEmpty(notice)) {
            // getWidth() is 0 before layout, so the split waits for the first global layout, and
            // the listener removes itself so the split runs once.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    startWithFixedWidth(notice, getWidth());
                }
            });
        }
    }

    /**
     * 集合形式
     *
     * @param list 滚动内容，宽度是自适应的，也就是不自动进行换行
     */
    public void startWithList(List<String> list) {
        setNotices(list);
        start();
    }


    public void startWithTitleAndText(String title, String text) {
        // The title is added first so it becomes the first child; the immediate start() shows it
        // alone and without flipping until the deferred split appends the text and calls start()
        // again.
        mNotices.add(title);
        startWithText(text);
        start();
    }

    /**
     * 根据view的宽度，分割出每行显示的文字
     *
     * @param width view的宽度
     */
    private void startWithFixedWidth(String content, int width) {
        int l = content.length();//字符的长度
        int dpW = DisplayUtil.px2dip(mContext, width);
        // Characters per line, e.g. 300dp wide at size 15 gives 20; a 45-character text then gives
        // 2 + 1 = 3 chunks: [0,20), [20,40), [40,45).
        int cn = dpW / mTextSize;
        if (dpW == 0) {
            throw new RuntimeException("Please set MarqueeView width !");
        }
        if (l <= cn) {
            mNotices.add(content);
        } else {
            //余数大于0，添加一行
            int line = l / cn + (l % cn != 0 ? 1 : 0);
            for (int i = 0; i < line; i++) {
                int start = i * cn;//截取字符串的起始位置
                int end = (i + 1) * cn >= l ? l : (i + 1) * cn;
                String temp = content.substring(start, end);
                mNotices.add(temp);

            }

        }


        start();
    }


    /**
     * 开始运行
     */
    private boolean start() {
        //notices不可为空
        if (mNotices == null || mNotices.size() == 0) {
            return false;
        }
        // Clearing first keeps repeated start() calls from stacking duplicate children.
        this.removeAllViews();
        for (String s : mNotices) {
            addView(createTextView(s));
        }
        //只有多项时才滚动
        if (mNotices.size() > 1) {
            startFlipping();
            return true;
        }
        return true;
    }


    @SuppressLint("RtlHardcoded")
    private TextView createTextView(String text) {
        TextView tv = new TextView(mContext);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setText(text);
        tv.setTextColor(mTextColor);
        tv.setTextSize(mTextSize);
        return tv;
    }

    public List<String> getNotices() {
        return mNotices;
    }

    /**
     * Keeps the caller's list object itself, so later appends from startWithFixedWidth go into
     * that list.
     */
    private void setNotices(List<String> notices) {
        mNotices = notices;
    }
}
