package com.talletia.view.wheel;

/**
 * Text-based wheel data: item count, item text by index, and maximum length.
 */
public interface WheelAdapter {

	public int getItemsCount();

	public String getItem(int index);

	public int getMaximumLength();
}
