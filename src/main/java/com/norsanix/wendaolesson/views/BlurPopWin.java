/*
 * Shows a modal card dialog inside a full-screen PopupWindow whose background is a blurred capture
 * of the current activity window. Callers set text, sizes, blur and placement on the Builder, then
 * call build() or show(view). The BlurPopWin constructor inflates the layout, copies the Builder's
 * values into the widgets, sizes and places the card, and hooks up the buttons and the background
 * touch handler. The ok and cancel buttons each run the matching callback with the popup itself
 * and then dismiss it, and getEditText reads the input field, so a ClickCallback can read the
 * typed text. Builder and popup point at each other through mBuilder and mBuilder.mBlurPopWin.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.BlurBitmap;

public class BlurPopWin {
    /**
     * Placement keys compared against Builder.mShowAtLocationType in initSize and in the touch
     * handler.
     */
    private static final String GRAVITY_CENTER = "CENTER";
    private static final String GRAVITY_BOTTOM = "BOTTOM";


    /**
     * Given to the cancel button; it runs before the popup dismisses.
     */
    public interface PopupCallback {
        void onListener(@NonNull final BlurPopWin popWin);
    }

    /**
     * Given to the ok button; it runs before the popup dismisses, so the edit text can be read
     * from the popup argument.
     */
    public interface ClickCallback {
        void onClick(@NonNull final BlurPopWin popWin);
    }


    public static class Builder {
        /**
         * Set by the BlurPopWin constructor to the popup built from this Builder; a later build()
         * replaces it.
         */
        BlurPopWin mBlurPopWin;
        //点击确定的回调接口
        ClickCallback mClickCallback;
        //点击取消按钮时触发的回调接口
        PopupCallback mPopupCallback;
        //是否显示关闭按钮
        boolean mIsShowClose = false;
        //是否允许点击背景关闭
        boolean mIsBackgroundClose = true;
        //构建弹窗时传入的上下文
        final Context mContext;
        //获取用户构建布局时用的activity
        final Activity mActivity;
        //标记弹窗是否可取消
        final boolean mIsCancelable;
        //标记popwindow位置
        String mShowAtLocationType = GRAVITY_CENTER;


        //自定义对话框内容
        String mTitle;
        //编辑框的内容
        String mEdit;
        /**
         * Body text; when left null the layout's own text stays.
         */
        String mContent;
        //取消按钮的内容
        String mCancel;
        //确认按钮的内容
        String mOk;
        //设置背景的虚化程度
        int mRadius;
        /**
         * Corner radius of the card; 0 means the 16f default set in initBlurPopWin.
         */
        float mCardRadius;
        //自定义弹窗，的标题字体和内容字体大小
        int mTitleTextSize;
        int mContentTextSize;

        /**
         * 弹窗构造器，传入的context必须是Activity
         */
        public Builder(@NonNull Context context) {
            // The cast throws ClassCastException for any non-Activity context; the Activity
            // supplies the layout inflater, the window capture and the display size.
            mActivity = (Activity) context;
            mContext = context;
            mIsCancelable = true;
        }

        /**
         * 点击取消按钮时的回调
         */
        public Builder onDismissListener(PopupCallback popupCallback) {
            mPopupCallback = popupCallback;
            return this;
        }


        /**
         * 点击确定的回调函数
         */
        public Builder onClickCallback(ClickCallback clickCallback) {
            mClickCallback = clickCallback;
            return this;
        }


        public Builder setTitle(@StringRes int titleRes) {
            final String title = mContext.getString(titleRes);
            setTitle(title);
            return this;
        }

        public Builder setTitle(@NonNull String title) {
            mTitle = title;
            return this;
        }

        public Builder setEdit(@NonNull String edit) {
            mEdit = edit;
            return this;
        }

        public Builder setRadius(int radius) {
            mRadius = radius;
            return this;
        }

        public Builder setCardRadius(float cardRadius) {
            mCardRadius = cardRadius;
            return this;
        }

        public Builder setTitleTextSize(int size) {
            mTitleTextSize = size;
            return this;
        }

        public Builder setContentTextSize(int size) {
            mContentTextSize = size;
            return this;
        }

        public Builder setContent(@StringRes int contentRes) {
            final String content = mContext.getString(contentRes);
            setContent(content);
            return this;
        }

        public Builder setContent(@NonNull String content) {
            mContent = content;
            return this;
        }

        public Builder setCancelText(@StringRes int cancelRes) {
            String cancel = mContext.getString(cancelRes);
            setCancelText(cancel);
            return this;
        }

        /**
         * Setting a cancel text is the only way to make the cancel button and its divider visible.
         */
        public Builder setCancelText(@NonNull String cancelText) {
            mCancel = cancelText;
            //说明显示取消按钮。
            mIsShowClose = true;
            return this;
        }

        public Builder setOkText(@StringRes int okRes) {
            String ok = mContext.getString(okRes);
            setOkText(ok);
            return this;
        }

        public Builder setOkText(@NonNull String okText) {
            mOk = okText;
            return this;
        }

        public Builder setShowAtLocationType(int type) {
            // 0 selects center and 1 bottom; any other value keeps the previous choice.
            if (type == 0) mShowAtLocationType = GRAVITY_CENTER;
            else if (type == 1) mShowAtLocationType = GRAVITY_BOTTOM;
            return this;
        }

        public Builder setOutSideClickable(boolean flag) {
            mIsBackgroundClose = flag;
            return this;
        }

        @UiThread
        public BlurPopWin build() {
            // All widget setup, including the screen capture and blur, happens inside this
            // constructor call, hence the UI thread marking.
            return new BlurPopWin(this);
        }

        @UiThread
        public BlurPopWin show(View view) {
            final BlurPopWin blurPopWin = build();
            blurPopWin.show(view);
            return blurPopWin;
        }
    }


    private float mTouchY;
    /**************************************** view ************************************************/
    private final Builder mBuilder;
    //背景的虚化程度
    private int mRadius;
    //悬浮窗口圆角的程度
    private float mCardRadius;

    /**************************************** Widget ************************************************/
    //用，popaiwindow承载当前的视图来弹出
    private PopupWindow mPopupWindow;


    //获取弹的内容的布局
    private CardView mPopLayout;
    //获取当前传入的根布局
    private RelativeLayout mPopRootLayout;
    //分割线
    private View mVerticalLine;
    //弹窗的标题，内容，取消和提交按钮
    private TextView mTitle;
    private EditText mEdit;
    private TextView mContent;
    private Button mClose;
    private Button mOk;

    private Bitmap mLocalBit;

    private BlurPopWin(Builder builder) {
        mBuilder = builder;
        mBuilder.mBlurPopWin = initBlurPopWin(builder);
    }

    @UiThread
    private void show(View view) {
        // The popup window itself fills the screen and is centered; the card's place inside it
        // comes from the layout rules set in initSize.
        mBuilder.mBlurPopWin.mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @UiThread
    private BlurPopWin initBlurPopWin(Builder builder) {
        if (builder == null) {
            throw new NullPointerException("---> BlurPopWin ---> initBlurPopWin --->builder=null");
        }

        // Widgets must be looked up before any of the builder values below are applied to them.
        initView(builder);

        //创建Pop内容窗口
        if (builder.mTitle != null) {
            mTitle.setText(builder.mTitle);
        } else {
            mTitle.setVisibility(View.GONE);
        }


        // The edit field shows only when an initial text is given, even an empty string.
        if (builder.mEdit != null) {
            mEdit.setVisibility(View.VISIBLE);
            mEdit.setText(builder.mEdit);
        } else {
            mEdit.setVisibility(View.GONE);
        }


        if (builder.mContent != null) {
            mContent.setText(builder.mContent);
        }

        if (builder.mOk != null) {
            mOk.setText(builder.mOk);
        }

        if (builder.mCancel != null) {
            mClose.setText(builder.mCancel);
        }

        // Either branch leaves mRadius equal to builder.mRadius; it must be set before initSize,
        // whose screen capture is blurred with it.
        if (builder.mRadius != 0) {
            mRadius = builder.mRadius;
        } else {
            mRadius = 0;
        }

        // Must be set before initSize, which applies it to the card.
        if (builder.mCardRadius != 0) {
            mCardRadius = builder.mCardRadius;
        } else {
            mCardRadius = 16f;
        }

        // Zero means not set, so the layout's size is kept; TextView.setTextSize treats the value
        // as sp.
        if (builder.mTitleTextSize != 0) {
            mTitle.setTextSize(builder.mTitleTextSize);
        }
        if (builder.mContentTextSize != 0) {
            mContent.setTextSize(builder.mContentTextSize);
        }

        //判断是否设置应当显示关闭按钮
        if (builder.mIsShowClose) {
            mClose.setVisibility(View.VISIBLE);
            mVerticalLine.setVisibility(View.VISIBLE);
            mClose.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (builder.mPopupCallback != null) {
                        builder.mPopupCallback.onListener(BlurPopWin.this);
                    }
                    mPopupWindow.dismiss();
                }
            });
        } else {
            // Without a cancel text the button and divider are removed, leaving the ok button
            // alone.
            mClose.setClickable(false);
            mClose.setVisibility(View.GONE);
            mVerticalLine.setVisibility(View.GONE);
        }

        //根据pop类型，设置不同的大小和显示位置
        initSize(builder);

        mOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (builder.mClickCallback != null) {
                    builder.mClickCallback.onClick(BlurPopWin.this);
                }
                mPopupWindow.dismiss();
            }
        });

        return this;
    }


    //设置弹窗的大小、位置和背景
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initSize(final Builder builder) {
        //设置内容窗口的大小和位置
        int width = builder.mActivity.getResources().getDimensionPixelSize(R.dimen.pop_win_width_size);
        // Card width comes from a dimension resource and the height wraps the content; the -1 in
        // the rules below is RelativeLayout.TRUE.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (builder.mShowAtLocationType.equals(GRAVITY_CENTER))
            lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        else lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        int margin = builder.mActivity.getResources().getDimensionPixelSize(R.dimen.pop_win_margin_size);
        lp.setMargins(margin, margin, margin, margin);
        //设置展商内容窗口的大小和位置
        mPopLayout.setLayoutParams(lp);
        //设置内容窗口的圆角大小
        mPopLayout.setRadius(mCardRadius);

        //获取当前windows窗口垫底；
        if (mLocalBit == null) mLocalBit = getInceptionScreen();
        //设置根布局大小与背景
        mPopRootLayout.setBackground(new BitmapDrawable(mLocalBit));

        // Returning true for every event makes the root layout keep the gesture, so it receives
        // ACTION_UP. Only the vertical position of the down touch is checked: a centered card
        // dismisses when the touch started above or below it, a bottom card only when it started
        // above it, and touches beside the card at its height do nothing.
        mPopRootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTouchY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!builder.mIsBackgroundClose) return true;
                        if (builder.mShowAtLocationType.equals(GRAVITY_CENTER)) {
                            if (mTouchY < mPopLayout.getTop() || mTouchY > mPopLayout.getBottom())
                                mPopupWindow.dismiss();
                        } else if (builder.mShowAtLocationType.equals(GRAVITY_BOTTOM)) {
                            if (mTouchY < mPopLayout.getTop()) mPopupWindow.dismiss();
                        }
                        break;
                }
                return true;
            }
        });
    }

    private void initView(Builder builder) {
        //获取布局
        View view = builder.mActivity.getLayoutInflater().inflate(R.layout.blur_pop_layout, null, false);
        // Full-screen and focusable, so the popup covers the activity and takes input until
        // dismissed.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setAnimationStyle(R.style.AnimationFade);

        //内容窗布局
        mPopLayout = (CardView) view.findViewById(R.id.pop_layout);

        //获取布局
        mPopRootLayout = (RelativeLayout) view.findViewById(R.id.pop_root_layout);

        //获取标题和内容
        mTitle = (TextView) view.findViewById(R.id.title);
        mContent = (TextView) view.findViewById(R.id.content);

        //获取编辑框
        mEdit = (EditText) view.findViewById(R.id.edit);

        //获取关闭按钮和ok按钮
        mClose = (Button) view.findViewById(R.id.close);
        mVerticalLine = view.findViewById(R.id.line_vertical);
        mOk = (Button) view.findViewById(R.id.button_ok);
    }

    @UiThread
    public void dismiss() {
        // Dismisses the window of the popup registered on the Builder, which is this instance
        // unless the Builder built another popup later.
        if (mBuilder != null && mBuilder.mBlurPopWin != null)
            mBuilder.mBlurPopWin.mPopupWindow.dismiss();
    }

    //如果有输入框，则可以获取输入框中的内容
    public String getEditText() {
        // Returns the field's text even when the field is hidden, so without setEdit it is
        // whatever the layout holds.
        return mEdit.getText().toString();
    }

    //虚化背景
    @Nullable
    private Bitmap getInceptionScreen() {
        View view = mBuilder.mActivity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();
        final Rect frame = new Rect();
        mBuilder.mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame is taken as the status bar height and cropped off; e.g. a
        // 1080x1920 display with a 72 px status bar gives a 1080x1848 bitmap starting at y = 72.
        int statusBarHeight = frame.top;
        int width = mBuilder.mActivity.getWindowManager().getDefaultDisplay().getWidth();
        int height = mBuilder.mActivity.getWindowManager().getDefaultDisplay().getHeight();
        Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);
        // The crop is taken from the cache before the cache is destroyed, and only the crop is
        // passed to the blur.
        view.destroyDrawingCache();
        b = BlurBitmap.blur(mBuilder.mActivity, b, mRadius);
        return b == null ? null : b;
    }

}
