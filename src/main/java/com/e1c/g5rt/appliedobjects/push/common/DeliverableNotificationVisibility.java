package com.e1c.g5rt.appliedobjects.push.common;

/**
 * Visibility of a notification on a locked screen.
 */
public enum DeliverableNotificationVisibility
{
	PRIVATE,
	PUBLIC,
	SECRET
}
