/*
 * Draws and drives a vertical number wheel. A DateNumericAdapter supplies the item count and
 * texts, and currentItem is the index in the middle row. A drag turns vertical distance into
 * whole-item steps through setCurrentItem, which wraps on a cyclic wheel and ignores out-of-range
 * indexes on another. The scrolling flag and the listener list let touch and scroll() report start
 * and finish.
 */
package com.welteren.gcd10000.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welteren.gcd10000.adapter.DateNumericAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of numbers: the current item in the middle with its neighbours above and
 * below. Dragging turns it an item per item height; a cyclic wheel wraps around its ends.
 */
public class WheelView extends View {
	/**
	 * The view's height is split evenly into this many rows, with the current item in the middle
	 * one.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private DateNumericAdapter viewAdapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The y of the last whole-item step rather than of the last event, so movements smaller than a
	 * row add up.
	 */
	private float lastY;
	private boolean scrolling;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setViewAdapter(DateNumericAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		int count = viewAdapter.getItemsCount();
		// A shorter adapter pulls the current item back to its last index.
		if (currentItem >= count) {
			currentItem = count - 1;
		}
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to index; a cyclic wheel wraps it into its range, another ignores an index outside it. */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		int count = viewAdapter.getItemsCount();
		if (cyclic) {
			// The second modulo keeps negatives in range: with 12 items, -1 gives 11 and 13 gives
			// 1.
			index = ((index % count) + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		if (index != currentItem) {
			currentItem = index;
			invalidate();
		}
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/**
	 * Turns the wheel by itemsToScroll items; the time (ms) is not animated here. A scroll asked
	 * for while the wheel scrolls only moves it.
	 */
	public void scroll(int itemsToScroll, int time) {
		// The move happens at once. Started and finished go out back to back, unless a drag is in
		// progress, which keeps its own notifications.
		setCurrentItem(currentItem + itemsToScroll);
		if (!scrolling) {
			scrolling = true;
			notifyScrollingStarted();
			scrolling = false;
			notifyScrollingFinished();
		}
	}

	private void notifyScrollingStarted() {
		for (OnWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingStarted(this);
		}
	}

	private void notifyScrollingFinished() {
		for (OnWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingFinished(this);
		}
	}

	private int itemHeight() {
		// At least 1, so that the divisions work before layout, while the height is still 0.
		return Math.max(1, getHeight() / VISIBLE_ITEMS);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				scrolling = true;
				notifyScrollingStarted();
				return true;
			case MotionEvent.ACTION_MOVE:
				// Moving the finger up gives a positive count, which means later items, and the
				// cast truncates toward zero. At 500 px high, with rows of 100, lastY 400 and y
				// 150 give 2.5, so 2 items, and lastY becomes 200, leaving 50 px to carry over.
				int items = (int) ((lastY - event.getY()) / itemHeight());
				if (items != 0) {
					setCurrentItem(currentItem + items);
					lastY -= items * itemHeight();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The guard makes finished fire once per drag, even when both up and cancel
				// arrive.
				if (scrolling) {
					scrolling = false;
					notifyScrollingFinished();
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewAdapter == null) {
			return;
		}
		int height = itemHeight();
		int count = viewAdapter.getItemsCount();
		// Text takes 60% of a row's height.
		paint.setTextSize(height * 0.6f);
		for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
			int index = currentItem + i;
			if (cyclic) {
				// On a wheel that is not cyclic, indexes past either end go to the adapter
				// unchanged, and rows for which it gives null are left empty.
				index = ((index % count) + count) % count;
			}
			String text = viewAdapter.getItemText(index);
			if (text != null) {
				paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
				// Rows start at the top for i = -2, and the baseline sits 75% down each row: with
				// 100 px rows, the middle row (i = 0) draws at 275.
				float y = (i + VISIBLE_ITEMS / 2) * height + height * 0.75f;
				canvas.drawText(text, getWidth() / 2f, y, paint);
			}
		}
	}
}
