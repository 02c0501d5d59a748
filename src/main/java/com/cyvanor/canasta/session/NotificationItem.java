package com.cyvanor.canasta.session;

/**
 * One notification entry: kind code, text and timestamp.
 */
public class NotificationItem {
	public int kind;
	public String text;
	public long timestamp;
}
