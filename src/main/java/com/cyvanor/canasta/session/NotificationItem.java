package com.cyvanor.canasta.session;

/**
 * One chat line: sender id (0 for a system line), text and timestamp.
 */
public class NotificationItem {
	public int senderId;
	public String text;
	public long timestamp;
}
