/*
 * Draws a horizontal row of star bitmaps in which the first mStar stars use the selected image and
 * the rest use the normal one. The star count comes from the starNum layout attribute and defaults
 * to 5. onMeasure picks the view size, taking the bitmaps' own size when the parent does not fix
 * it. It then derives the star edge and the gap from that size. onDraw relies on those measured
 * values, so stars only get a non-zero size after a measure pass.
 */
package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Utils;

public class RatingView extends View {

	private Bitmap mRating = null;
	private Bitmap mRatingSelected = null;
	private int mSpace = 0;
	private int mRatingSize = 0;
	/**
	 * Number of stars drawn selected. It starts at 5, so every star shows as selected until
	 * setRating is called.
	 */
	private int mStar = 5;
	private int mNumStar = 5;
	private static final int NUM_STAR = 5;

	public RatingView(Context context) {
		super(context);
		initialize();
	}

	public RatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
		parseAttributes(context, attrs);
	}

	public RatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
		parseAttributes(context, attrs);
	}

	protected void parseAttributes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.RatingView);
		// Falls back to NUM_STAR when the attribute is absent, as it also is for views built with
		// the one-argument constructor.
		mNumStar = typedArray.getInt(R.styleable.RatingView_starNum, NUM_STAR);
		typedArray.recycle();
	}

	private void initialize() {
		mRating = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_normal);
		mRatingSelected = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_selected);
		// Starting gap of 3dp, used only when measuring without an exact width.
		// calculateRatingSize overwrites it on every measure pass.
		mSpace = Utils.getDip(getResources(), 3.0f);
	}

	public void setRating(int rating) {
		mStar = rating;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < mNumStar; ++i) {
			Rect drawRect = new Rect();
			drawRect.left = getPaddingLeft() + (mRatingSize + mSpace) * i;
			drawRect.top = getPaddingTop();
			drawRect.right = drawRect.left + mRatingSize;
			drawRect.bottom = drawRect.top + mRatingSize;
			// With rating 3 and five stars, indices 0 to 2 get the selected bitmap and indices 3
			// and 4 the normal one.
			if (i < mStar) {
				canvas.drawBitmap(mRatingSelected, null, drawRect, null);
			} else {
				canvas.drawBitmap(mRating, null, drawRect, null);
			}
		}
	}

	private void calculateRatingSize(int width, int height) {
		// Stars are square, with their edge set by the padded height.
		mRatingSize = height - getPaddingTop() - getPaddingBottom();
		if (mNumStar > 0) {
			// Spreads the width left over after the stars into the gaps between them. For example,
			// a 200px width, no padding, a 30px height and 5 stars give (200-150)/4 = 12.5, which
			// rounds to a gap of 13.
			mSpace = Math.round((float) (width - getPaddingLeft() - getPaddingRight() - mRatingSize * mNumStar)/ (mNumStar - 1));
			if (mSpace < 0) {
				mSpace = 0;
				// When the stars do not fit, the gaps drop to zero and the width is split evenly.
				// For example, a 100px width with 5 stars gives 20px stars inside a 30px-high
				// view.
				mRatingSize = Math.round((float) (width - getPaddingLeft()- getPaddingRight()) / mNumStar);
			}
		} else {
			mSpace = 0;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			int padW = getPaddingLeft() + getPaddingRight();
			// Uses whatever mSpace currently holds, which is the 3dp default before the first
			// measure pass.
			int w = mRating.getWidth() * mNumStar + (mNumStar - 1) * mSpace;
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(padW + w, MeasureSpec.EXACTLY);
		}

		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int padH = getPaddingTop() + getPaddingBottom();
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(padH + mRating.getHeight(), MeasureSpec.EXACTLY);
		}

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		// This must run after the final size is known, because onDraw positions every star from
		// the values computed here.
		calculateRatingSize(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
}
