/*
 * Pairs a list of MessageModel entries with an unread count.
 */
package com.talletia.model;

import java.util.ArrayList;

public class MessageListModel {
	public ArrayList<MessageModel> messageList;
	public int unreadCount;
}
