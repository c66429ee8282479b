/*
 * Maps a list index to a number in minValue to maxValue and formats it as text.
 */
package com.welteren.gcd10000.adapter;

import android.content.Context;

/**
 * The numbers from min to max for a WheelView; hours and minutes show two digits.
 */
public class DateNumericAdapter {
	private int minValue;
	private int maxValue;

	public DateNumericAdapter(Context context, int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		// Both ends are counted; for example, 0 to 23 gives 24 items.
		return maxValue - minValue + 1;
	}

	/** The text of the item at index, or null outside the range. */
	public String getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = minValue + index;
		// Padding applies only when the range starts at zero or above, so 5 becomes "05", while
		// with a negative min -5 stays "-5".
		return minValue >= 0 ? String.format("%02d", value) : String.valueOf(value);
	}
}
