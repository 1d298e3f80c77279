/*
 * Draws a grey circular marker in one of three styles chosen through setType: filled, left half
 * filled with the right half outlined, or outlined only. The radius is half the view width and is
 * reset on each size change, so the drawing assumes a square view. Before the first size change it
 * is 12. An unknown type draws nothing.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RoundView extends View {
	// 0 全实图 ，1半空半实图，2全空图
	public static final int TYPE_SOLID = 0;
	public static final int TYPE_HALF = 1;
	public static final int TYPE_EMPTY = 2;

	private int mRadius = 12;
	private int mType = TYPE_EMPTY;

	public RoundView(Context context) {
		super(context);
	}

	public RoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Uses only the width, so a view taller than it is wide draws a circle in its top part.
		mRadius = w / 2;
	}

	public void setType(int type) {
		mType = type;
		invalidate();
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint strokePaint = new Paint();
		String color = "#999999";
		strokePaint.setColor(Color.parseColor(color));
		// A 4px stroke straddles its path, so the outlines below are inset by 2px to keep the
		// stroke inside the bounds.
		strokePaint.setStrokeWidth(4.0f);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);

		Paint solidPaint = new Paint();
		color = "#999999";
		solidPaint.setColor(Color.parseColor(color));
		solidPaint.setAntiAlias(true);
		solidPaint.setStyle(Paint.Style.FILL);
		switch (mType) {
		case TYPE_SOLID:
			canvas.drawCircle(mRadius, mRadius, mRadius, solidPaint);
			break;
		case TYPE_HALF: {
			RectF rectF = new RectF(0, 0, mRadius * 2, mRadius * 2);
			RectF rectF2 = new RectF(2, 2, mRadius * 2 - 2, mRadius * 2 - 2);
			// Starting at 90 degrees and sweeping 180 degrees clockwise covers the left half,
			// which is filled.
			canvas.drawArc(rectF, 90, 180, true, solidPaint);
			canvas.drawArc(rectF2, -90, 180, true, strokePaint);
		}
			break;
		case TYPE_EMPTY:
			canvas.drawCircle(mRadius, mRadius, mRadius - 2, strokePaint);
			break;
		default:
			break;
		}
	}
}
