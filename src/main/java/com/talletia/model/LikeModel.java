/*
 * Holds a like count and an integer state, both set by callers.
 */
package com.talletia.model;

public class LikeModel {
	public int count;
	public int state;
}
