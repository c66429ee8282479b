/*
 * Sends a tap on the right compound drawable to a listener instead of to the edit text; all other
 * touches behave as usual.
 */
package com.welteren.gcd10000.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * An edit text whose right drawable can be tapped (for example to show or hide a password).
 */
public class XEditText extends EditText {

	public interface DrawableRightListener {
		void onDrawableRightClick(View view);
	}

	private DrawableRightListener drawableRightListener;

	public XEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableRightListener(DrawableRightListener listener) {
		this.drawableRightListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
		// drawable.
		Drawable right = getCompoundDrawables()[2];
		if (event.getAction() == MotionEvent.ACTION_UP && right != null && drawableRightListener != null
				&& event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
			drawableRightListener.onDrawableRightClick(this);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
