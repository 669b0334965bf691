/*
 * Supplies an array of angles for a child count and offset.
 */
package com.talletia.view.satellite;

public interface IDegreeProvider {
	
	public float[] getDegrees(int childCount, float degreeOffset);
}
