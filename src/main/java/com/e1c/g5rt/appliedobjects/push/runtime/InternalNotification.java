/*
 * Mutable holder that pairs a payload and target device IDs with an application ID and index,
 * keeping links to its source notification and receivers.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import java.util.ArrayList;
import java.util.List;

public final class InternalNotification
{
	public String notificationID = "";
	public String payload;
	public List<String> mobileDeviceIDs = new ArrayList<String>();
	public String mobileApplicationID;
	public int notificationIndex = 0;
	public DeliverableNotification sourceNotification;
	public List<DeliverableNotificationSubscriber> sourceReceivers = new ArrayList<DeliverableNotificationSubscriber>();

	/**
	 * Package-private, so only code in this package can create instances.
	 */
	InternalNotification()
	{
	}
}
