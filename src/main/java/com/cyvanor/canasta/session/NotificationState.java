package com.cyvanor.canasta.session;

import java.util.ArrayList;

/**
 * A room chat log and the count of lines received live. Starts empty, with more history to load
 * and no history request pending.
 */
public class NotificationState {
	public ArrayList<NotificationItem> items=new ArrayList<NotificationItem>();
	public long receivedCount=0;
	public boolean historyPending=false;
	public boolean hasMoreHistory=true;
}
