package com.e1c.g5rt.appliedobjects.push.common;

/**
 * Push service of a subscriber; the name is sent to the push service as the subscriber type.
 */
public enum DeliverableNotificationSubscriberKind
{
	APNS,
	FCM
}
