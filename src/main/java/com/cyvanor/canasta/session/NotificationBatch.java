package com.cyvanor.canasta.session;

import java.util.ArrayList;

/**
 * Items delivered together under one version number, starting at 0.
 */
public class NotificationBatch {
	public int version=0;
	public ArrayList<NotificationItem> items=new ArrayList<NotificationItem>();
}
