package com.cyvanor.canasta.session;

import java.util.ArrayList;

/**
 * Notification list with update time. Starts empty, enabled, nothing pending.
 */
public class NotificationState {
	public ArrayList<NotificationItem> items=new ArrayList<NotificationItem>();
	public long lastUpdate=0;
	public boolean pending=false;
	public boolean enabled=true;
}
