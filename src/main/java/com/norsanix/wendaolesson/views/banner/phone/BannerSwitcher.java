/*
 * Shows one full-size image per advertisement in a ViewFlipper, with each picture loaded through
 * Glide. It moves on by itself every few seconds, or when the user flings horizontally. Touching
 * the view pauses automatic flipping, and lifting the finger resumes it after a delay. A tap
 * reports the current image's advertisement to the click listener. When an outgoing slide
 * animation ends, the attached BannerIndicator steps forward or back and the attached title text
 * is refreshed. Because of this, attachIndicator and attachIndicatorText should be called before
 * setAdvertiseData, so that the dots and title follow from the start.
 */
package com.norsanix.wendaolesson.views.banner.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.Advertise;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.views.banner.BannerIndicator;

import java.util.List;

public class BannerSwitcher extends ViewFlipper implements GestureDetector.OnGestureListener{
    protected static final String TAG = "AdView";

    private Context mContext = null;
    private Animation mLInAnim;     //向左滑进动画
    private Animation mLOutAnim;    //向左滑出动画
    private Animation mRInAnim;     //向右滑进动画
    private Animation mROutAnim;    //向右滑出动画

    private BannerIndicator mIndicator = null;
    private GestureDetector mGestureDetector = null;
    private TextView mIndicatorText = null;
    private IOnAdvertiseClickedListener mClickListener;

    /**
     * Four seconds in milliseconds. It is used as the automatic flip interval and as the pause
     * before flipping resumes after a touch. The first start waits twice as long.
     */
    private static final int FLIP_TIME = 4000;
    /**
     * A fling counts only when the finger travels more than 100 px horizontally. Velocity is
     * ignored.
     */
    private static final int GESTURE_FLING_DELTA = 100;

    public BannerSwitcher(Context context) {
        super(context);
        init(context);
    }

    public BannerSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mRInAnim = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
        mROutAnim = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
        mLInAnim = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
        mLOutAnim  = AnimationUtils.loadAnimation(context, R.anim.push_left_out);

        mGestureDetector = new GestureDetector(context, this);
        setFocusable(true);
        // Leftward animations are the default because automatic flips move forward.
        setInAnimation(mLInAnim);
        setOutAnimation(mLOutAnim);
        // The dots are kept in sync at the end of the out-animation rather than at each showNext
        // call. Automatic flips and left flings both use mLOutAnim, so both advance the indicator.
        mLOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mIndicator != null) {
                    mIndicator.next();
                    updateTitle();
                }
            }
        });

        // Right flings use mROutAnim, so when one finishes the indicator steps back one position.
        mROutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mIndicator != null) {
                    mIndicator.previous();
                    updateTitle();
                }
            }
        });

        // On down, pending and periodic flipping stop. On up or cancel, any pending restart is
        // removed before a new one is posted, so only one is ever queued. Returning true consumes
        // every event, so the gesture detector sees the whole gesture, including flings and taps.
        OnTouchListener onTouchListener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                removeCallbacks(mFlipRunnable);
                stopFlipping();
                setAutoStart(false);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(mFlipRunnable);
                postDelayed(mFlipRunnable, FLIP_TIME);
                requestDisallowInterceptTouchEvent(false);
            }
            mGestureDetector.onTouchEvent(event);
            return true;
        };
        setOnTouchListener(onTouchListener);

        setFlipInterval(FLIP_TIME);
    }

    /**
     * Does nothing when there are fewer than two images. Otherwise it restores the leftward
     * animations, shows the next image right away, and then calls the superclass startFlipping to
     * resume periodic flipping. The override here would only post this runnable again.
     */
    private final Runnable mFlipRunnable = () -> {
        if(getChildCount() > 1) {
            setAutoStart(true);
            setInAnimation(mLInAnim);
            setOutAnimation(mLOutAnim);
            showNext();
            BannerSwitcher.super.startFlipping();
        }
    };

    /**
     * Every existing image is replaced, and each new one is tagged with its list position. The
     * indicator is rebuilt only for a non-empty list, but the title refresh always runs.
     */
    public void setAdvertiseData(List<Advertise> list) {
        removeAllViews();
        if (list != null && list.size() > 0) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Advertise banner = list.get(i);
                BannerImageView imageView = new BannerImageView(mContext);
                addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setAdvertise(banner);
                // The picture address is ServerInfo.sAdvertiseBase followed by the picture name.
                // Images are cached fully on disk but never in memory, and load through the
                // application context rather than this view's context.
                Glide.with(CourseApplication.getContext())
                        .load(ServerInfo.sAdvertiseBase + banner.pictureName)
                        .placeholder(R.drawable.blank)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .skipMemoryCache(true)
                        .into(imageView);
                imageView.setTag(R.id.banner_image_tag, i);
            }
            if (mIndicator != null) {
                mIndicator.setup(size);
                mIndicator.setIndex(0);
            }
        }
        updateTitle();
    }

    private void updateTitle() {
        // The cast holds because setAdvertiseData adds only BannerImageView children. With no
        // children, v is null and the title is left unchanged.
        BannerImageView v = (BannerImageView) getCurrentView();
        if (mIndicatorText != null && v != null && v.getBanner() != null) {
            mIndicatorText.setText(v.getBanner().title);
        }
    }

    @Override
    public void startFlipping() {
        // Flipping does not start at once: the first change comes after 8000 ms, when
        // mFlipRunnable runs and starts the periodic flipping.
        postDelayed(mFlipRunnable, FLIP_TIME * 2);
    }

    public void setOnAdvertiseClickedListener(IOnAdvertiseClickedListener l) {
        mClickListener = l;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Reports the advertisement of the image currently on screen. Returning false does not
        // affect the touch listener, which consumes the event anyway.
        View v = getCurrentView();
        if (v instanceof BannerImageView) {
            BannerImageView bv = (BannerImageView) v;
            Advertise banner = bv.getBanner();
            if (banner != null && mClickListener != null) {
                mClickListener.onClick(banner);
            }
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ret = false;
        // A positive difference means the finger moved right, which shows the previous image with
        // the rightward animations. For example, 150 px to the right goes back, while 80 px in
        // either direction does nothing.
        if (e2.getX() - e1.getX() > GESTURE_FLING_DELTA) {
            setInAnimation(mRInAnim);
            setOutAnimation(mROutAnim);
            showPrevious();
            ret = true;
        } else if (e2.getX() - e1.getX() < -GESTURE_FLING_DELTA) {
            setInAnimation(mLInAnim);
            setOutAnimation(mLOutAnim);
            showNext();
            ret = true;
        }
        return ret;
    }

    public void attachIndicator(BannerIndicator indicator) {
        mIndicator = indicator;
    }

    public void attachIndicatorText(TextView view) {
        mIndicatorText = view;
    }

    public interface IOnAdvertiseClickedListener {
        void onClick(Advertise ad);
    }
}
