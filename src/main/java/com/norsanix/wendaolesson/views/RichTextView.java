/*
 * Lays out plain text line by line around an optional bitmap pinned to the top-right corner inside
 * the padding, and draws both. setText and setBitmap wrap their change in a runnable, because line
 * breaking needs the view's width. The runnable runs at once when the width is already non-zero.
 * Otherwise it waits for onSizeChanged with a non-zero width or for the one-shot pre-draw
 * listener. Each runnable stores its data, rebuilds mTextLines with calcContent, then requests a
 * layout so onMeasure can pick up the new text and bitmap height, and redraws.
 */
package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RichTextView extends View {

	private class BitmapRunnable implements Runnable {

		private Bitmap mBitmap;
		private int mWidth = 0;
		private int mHeight = 0;

		BitmapRunnable(Bitmap bm, int width, int height) {
			mBitmap = bm;
			mWidth = width;
			mHeight = height;
		}

		@Override
		public void run() {
			// The rectangle uses the requested width and height rather than the bitmap's own size.
			// onDraw scales the bitmap into it.
			RichTextView.this.mBitmap.mBitmap = mBitmap;
			RichTextView.this.mBitmap.mRect = new Rect(
					getWidth() - mWidth - getPaddingRight(),
					getPaddingTop(), getWidth() - getPaddingRight(),
					getPaddingTop() + mHeight);

			// Text is re-broken after each bitmap change, because the bitmap's rectangle decides
			// where lines must wrap.
			calcContent();
			requestLayout();
			invalidate();
		}
	}

	private class InternalImage {
		Bitmap mBitmap;
		Rect mRect;
	}

	private class TextLine {
		String mText;
		Point mPoint = new Point();
	}

	private class TextRunnable implements Runnable {

		private String mString;

		TextRunnable(String str) {
			mString = str;
		}

		@Override
		public void run() {
			mTextContent = mString;

			calcContent();
			requestLayout();
			invalidate();
		}
	}

	private BitmapRunnable mBitmapRunnable;
	/**
	 * Bitmap slot is created up front, so onDraw and onMeasure only need to check its inner bitmap
	 * for null.
	 */
	private InternalImage mBitmap = new InternalImage();
	private List<TextLine> mTextLines = new ArrayList<>();
	private Paint mPaint = new Paint();
	private String mTextContent;
	/**
	 * Sum of the heights of all laid-out lines. onMeasure reads it as the content height.
	 */
	private int mTextHeight;
	private TextRunnable mTextRunnable;

	public RichTextView(Context context) {
		super(context);
		initialize();
	}

	public RichTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public RichTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		mPaint.setAntiAlias(true);
		mPaint.setColor(ContextCompat.getColor(CourseApplication.getContext(), R.color.color_text_secondary));

		float h = Utils.getDip(getResources(), 13.0f);
		mPaint.setTextSize(h);
		getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// Text runs before the bitmap, so the bitmap runnable's calcContent call
						// lays the new text out around the new bitmap rectangle.
						if (mTextRunnable != null) {
							mTextRunnable.run();
							mTextRunnable = null;
						}

						if (mBitmapRunnable != null) {
							mBitmapRunnable.run();
							mBitmapRunnable = null;
						}

						// The listener removes itself on the first pre-draw. Later deferred work
						// then depends only on onSizeChanged.
						getViewTreeObserver().removeOnPreDrawListener(this);
						// Returning false cancels this frame. The runnables have already requested
						// a new layout and draw with the fresh content.
						return false;
					}
				});
	}

	public void setBitmap(Bitmap bm, int width, int height) {
		mBitmapRunnable = new BitmapRunnable(bm, width, height);
		// With a width of zero the runnable waits for the pre-draw listener or a size change.
		if (getWidth() != 0) {
			mBitmapRunnable.run();
			mBitmapRunnable = null;
		}
	}

	public void setText(String str) {
		mTextRunnable = new TextRunnable(str);
		if (getWidth() != 0) {
			mTextRunnable.run();
			mTextRunnable = null;
		}
	}

	public String getText() {
		return mTextContent;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != 0 && mTextRunnable != null) {
			mTextRunnable.run();
			mTextRunnable = null;
		}
		if (w != 0 && mBitmapRunnable != null) {
			mBitmapRunnable.run();
			mBitmapRunnable = null;
		}
	}

	/**
	 * Builds mTextLines by growing a prefix of the remaining text one character at a time and
	 * measuring it. When the prefix crosses the limit for the current row, the line takes the
	 * prefix minus its last character, and the next row restarts from that character.
	 */
	private void calcContent() {
		mTextLines.clear();
		mTextHeight = 0;

		// calculate bitmap
		int maxRight = getWidth() - getPaddingRight();
		Rect targetRect = new Rect(maxRight, getPaddingTop(), maxRight,
				getPaddingTop());
		if (mBitmap != null && mBitmap.mBitmap != null) {
			targetRect = mBitmap.mRect;
		}

		// calculate text
		if (!TextUtils.isEmpty(mTextContent)) {
			String waitString = mTextContent;

			int index = 0;
			int endIndex = 0;

			Rect targetStringRect = new Rect();
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			int lineHeight = Math.round(fm.bottom - fm.top);

			for (;;) {
				targetStringRect.setEmpty();
				mPaint.getTextBounds(waitString, 0, endIndex, targetStringRect);

				int left = targetStringRect.width() + getPaddingLeft();
				int top = getPaddingTop() + index * lineHeight;
				// Rows that start above the bitmap's bottom wrap at its left edge, and lower rows
				// wrap at the right padding. For example, with a bitmap left of 220, a bottom of
				// 80, a maxRight of 300 and 20px rows from a zero top, rows at 0, 20, 40 and 60
				// wrap at 220, and the row at 80 wraps at 300. If a single character already
				// reaches the bitmap, an empty line is emitted and the text moves down a row. The
				// endIndex > 1 test keeps at least one character on each lower row, so the loop
				// always advances.
				if ((endIndex > 0 && top < targetRect.bottom && left >= targetRect.left)
						|| (endIndex > 1 && top >= targetRect.bottom
								&& getPaddingLeft() + targetStringRect.right >= maxRight)) {

					TextLine textLine = new TextLine();
					textLine.mText = waitString.substring(0, endIndex - 1);
					textLine.mPoint.y = top;

					waitString = waitString.substring(endIndex - 1);
					endIndex = 0;
					++index;
					mTextHeight += lineHeight;

					mTextLines.add(textLine);
				}

				++endIndex;

				// The prefix now covers the whole remainder, so the rest becomes the last line.
				if (endIndex - 1 == waitString.length()) {
					TextLine textLine = new TextLine();
					textLine.mText = waitString.substring(0, endIndex - 1);
					textLine.mPoint.y = top;
					mTextHeight += lineHeight;
					mTextLines.add(textLine);

					break;
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mBitmap.mBitmap != null) {
			canvas.drawBitmap(mBitmap.mBitmap, null, mBitmap.mRect, null);
		}

		for (TextLine line : mTextLines) {
			Paint.FontMetrics fm = mPaint.getFontMetrics(); // baseline
			// Subtracting the negative fm.top turns the stored line top into the text baseline.
			// The x offset is always 0, so lines start at the left padding.
			canvas.drawText(line.mText, line.mPoint.x + getPaddingLeft(), line.mPoint.y - fm.top,
					mPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int h = mTextHeight;
		if (mBitmap != null && mBitmap.mBitmap != null) {
			// The height must cover the taller of the text block and the bitmap rectangle, and is
			// then resolved against the parent's spec.
			h = Math.max(mTextHeight, mBitmap.mRect.height());
		}

		setMeasuredDimension(widthMeasureSpec,
				resolveSize(h, heightMeasureSpec));
	}
}
