/*
 * Immutable pair of an item id and a drawable resource id, read by SatelliteMenu when it builds
 * each item button and reports clicks.
 */
package com.talletia.view.satellite;

/**
 * One button of a SatelliteMenu: the id passed to the click listener and the image it shows.
 */
public class SatelliteMenuItem {

	private final int mId;
	private final int mImgResourceId;

	public SatelliteMenuItem(int id, int imgResourceId) {
		mId = id;
		mImgResourceId = imgResourceId;
	}

	public int getId() {
		return mId;
	}

	public int getImgResourceId() {
		return mImgResourceId;
	}
}
