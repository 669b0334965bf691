/*
 * Pairs a list of RecordModel entries with a list of topics.
 */
package com.talletia.model;

import java.util.ArrayList;

public class TrackListModel {
	public ArrayList<RecordModel> tracks;
	public ArrayList<TopicModel> topics;
}
