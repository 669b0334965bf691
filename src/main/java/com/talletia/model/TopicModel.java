/*
 * Plain holder for a topic's title, link address and cover.
 */
package com.talletia.model;

public class TopicModel {
	public String title;
	public String url;
	public String cover;
}
