/*
 * Holds the receivers of a notification; DeliverableNotification.getReceivers reads them only when
 * the value is an IG5ReadableArray of subscribers.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationRecipientListTriggerType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.util.ArrayList;

final public class DeliverableNotificationRecipientListTrigger implements IG5TypeHolder
{
	@Nonnull
	public IG5Type getG5Type()
	{
		return DeliverableNotificationRecipientListTriggerType.INSTANCE;
	}

	/**
	 * Typed as Object, so any value can be set, but values of other types yield no receivers.
	 */
	private Object receivers = new ArrayList<DeliverableNotificationSubscriber>();

	public Object getReceivers()
	{
		return this.receivers;
	}

	public void setReceivers(final Object receiversValue)
	{
		this.receivers = receiversValue;
	}
}
