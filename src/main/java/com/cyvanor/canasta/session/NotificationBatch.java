package com.cyvanor.canasta.session;

import java.util.ArrayList;

/**
 * One private chat: its messages and the count of unread ones, starting at 0.
 */
public class NotificationBatch {
	public int unreadCount=0;
	public ArrayList<NotificationItem> items=new ArrayList<NotificationItem>();
}
