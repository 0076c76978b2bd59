/*
 * Paints a centred square outline only while the focusing flag is set. setFocusing stores the flag
 * and invalidates, so the next draw adds or clears the frame.
 */
package com.brireria.baby.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a square focus frame in the centre of the preview while an autofocus is under way.
 */
public class FocusView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mFocusing;

	public FocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GREEN);
		mPaint.setStyle(Paint.Style.STROKE);
		// A 3dp stroke converted to pixels, e.g. 9 px at density 3.
		mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public void setFocusing(boolean focusing) {
		mFocusing = focusing;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mFocusing) {
			return;
		}
		// The half-side is a sixth of the shorter side, so the square spans a third of it: a
		// 1080x1920 view gives half = 180 and a 360 px square.
		float half = Math.min(getWidth(), getHeight()) / 6f;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		canvas.drawRect(cx - half, cy - half, cx + half, cy + half, mPaint);
	}
}
