package com.e1c.g5rt.appliedobjects.push.common;

import com.e1c.g5rt.types.IG5Type;

/**
 * Type descriptor of {@code DeliverableNotification}.
 */
public enum DeliverableNotificationType implements IG5Type
{
	INSTANCE
}
