/*
 * Pairs a list of CommentModel entries with an integer count, both set by callers.
 */
package com.talletia.model;

import java.util.ArrayList;

public class CommentListModel {
	public ArrayList<CommentModel> list;
	public int count;
}
