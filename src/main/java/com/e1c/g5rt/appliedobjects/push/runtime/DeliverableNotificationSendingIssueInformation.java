/*
 * Describes one sending problem: a text, an error code, the affected receivers and the source
 * notification. The senders fill it through setters, and callers read it back.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendingError;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendingIssueInformationType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.util.Collections;
import java.util.List;

final public class DeliverableNotificationSendingIssueInformation implements IG5TypeHolder
{
	@Nonnull
	public IG5Type getG5Type()
	{
		return DeliverableNotificationSendingIssueInformationType.INSTANCE;
	}

	private String description = ""; //$NON-NLS-1$
	/**
	 * Defaults to an empty list, so issues recorded without receivers, such as a notification with
	 * no receivers or a failed APNS client setup, return an empty list and not null.
	 */
	private List<? extends DeliverableNotificationSubscriber> receivers = Collections.emptyList();
	private DeliverableNotificationSendingError error = DeliverableNotificationSendingError.UNKNOWNERROR;
	/**
	 * Stays null when no notification is set, as after a failed APNS client setup.
	 */
	private Object notification = null;

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String descriptionValue)
	{
		this.description = descriptionValue;
	}

	public List<? extends DeliverableNotificationSubscriber> getReceivers()
	{
		return this.receivers;
	}

	public void setReceivers(List<? extends DeliverableNotificationSubscriber> receiversValue)
	{
		// The list reference is stored as given.
		this.receivers = receiversValue;
	}

	public DeliverableNotificationSendingError getError()
	{
		return this.error;
	}

	public void setError(DeliverableNotificationSendingError errorValue)
	{
		this.error = errorValue;
	}

	public Object getNotification()
	{
		return this.notification;
	}

	public void setNotification(final Object notificationValue)
	{
		this.notification = notificationValue;
	}
}
