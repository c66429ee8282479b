/*
 * Draws three evenly spaced rings and, while searching, a sweep line that turns six degrees every
 * 40 ms. The turn runnable reposts itself on the view's own queue, and setSearching starts or
 * stops that loop.
 */
package com.welteren.module.scan.radar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A radar: rings and a sweep line that turns while it is searching.
 */
public class SearchDevicesView extends View {
	private static final int STEP_DEGREES = 6;
	private static final long FRAME_MS = 40;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean searching = false;
	private int angle = 0;

	private final Runnable turn = new Runnable() {
		@Override
		public void run() {
			if (searching) {
				// The modulo keeps the angle between 0 and 354, so the step after 354 gives 0.
				angle = (angle + STEP_DEGREES) % 360;
				invalidate();
				postDelayed(this, FRAME_MS);
			}
		}
	};

	public SearchDevicesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
	}

	public void setSearching(boolean searching) {
		this.searching = searching;
		// Removing a pending turn first means repeated calls with true never run two loops, which
		// would double the speed.
		removeCallbacks(turn);
		if (searching) {
			post(turn);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// On a 200 by 100 view the centre is (100, 50) and the radius is 46.
		float radius = Math.min(cx, cy) - 4;
		paint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
		for (int ring = 1; ring <= 3; ring++) {
			canvas.drawCircle(cx, cy, radius * ring / 3, paint);
		}
		if (searching) {
			double rad = Math.toRadians(angle);
			canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(rad)), cy + (float) (radius * Math.sin(rad)), paint);
		}
	}
}
