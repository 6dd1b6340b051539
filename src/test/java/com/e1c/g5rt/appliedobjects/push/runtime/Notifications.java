package com.e1c.g5rt.appliedobjects.push.runtime;

import com.e1c.g5rt.types.collections.iface.IG5ReadableArray;

import java.util.Arrays;

/**
 * Builds notifications the way the platform hands them over from applied code.
 */
final class Notifications
{
	private Notifications()
	{
	}

	/**
	 * A notification with the text, whose recipient-list trigger holds the receivers as a platform
	 * array.
	 */
	static DeliverableNotification notification(final String text, final DeliverableNotificationSubscriber... receivers)
	{
		final DeliverableNotificationRecipientListTrigger trigger = new DeliverableNotificationRecipientListTrigger();
		trigger.setReceivers((IG5ReadableArray)() -> Arrays.<Object>asList(receivers).iterator());
		final DeliverableNotification notification = new DeliverableNotification();
		notification.setText(text);
		notification.setTrigger(trigger);
		return notification;
	}
}
