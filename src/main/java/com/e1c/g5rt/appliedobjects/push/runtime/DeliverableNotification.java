/*
 * Holds the settings of one notification to be pushed to mobile devices and works out its
 * receivers from the trigger it carries. The senders read most fields as plain values:
 * APNSSender.createPayload uses title, subtitle, text, badge, sound, category and data, and the
 * facade uses ID, text and receivers. String fields start empty, while trigger, delivery date and
 * color start as the runtime's undefined value, so a new instance has no receivers until a
 * recipient list trigger is set.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationType;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationVisibility;
import com.e1c.g5rt.appliedobjects.push.common.SoundAlert;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.base.UndefinedG5Type;
import com.e1c.g5rt.types.collections.iface.IG5ReadableArray;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.util.ArrayList;
import java.util.List;

final public class DeliverableNotification implements IG5TypeHolder
{
	@Nonnull
	@Override
	public IG5Type getG5Type()
	{
		return DeliverableNotificationType.INSTANCE;
	}

	/**
	 * Sets defaults for the Object-typed fields and visibility; the String fields get their ""
	 * defaults from their initialisers.
	 */
	public DeliverableNotification()
	{
		trigger = UndefinedG5Type.VALUE_INSTANCE;
		deliveryDate = UndefinedG5Type.VALUE_INSTANCE;
		// With this default, the APNS payload writes the sound through toString rather than as a
		// file name.
		sound = SoundAlert.NONE;
		visibility = DeliverableNotificationVisibility.PRIVATE;
		color = UndefinedG5Type.VALUE_INSTANCE;
	}

	private String id = ""; //$NON-NLS-1$
	private String title = ""; //$NON-NLS-1$
	private String subTitle = ""; //$NON-NLS-1$
	private String text = ""; //$NON-NLS-1$
	private String data = ""; //$NON-NLS-1$
	/**
	 * Decides the receivers, and only a DeliverableNotificationRecipientListTrigger yields any.
	 */
	private Object trigger;
	private Object deliveryDate;
	/**
	 * Either a String file name or another object such as a SoundAlert; APNSSender treats the two
	 * cases differently.
	 */
	private Object sound;
	private String icon = ""; //$NON-NLS-1$
	private Object color;
	private String image = ""; //$NON-NLS-1$
	/**
	 * A value of 0 means no badge is written to the APNS payload.
	 */
	private int badge;
	private DeliverableNotificationVisibility visibility;
	private String categoryValue = ""; //$NON-NLS-1$
	private String groupValue = ""; //$NON-NLS-1$
	private String channelValue = ""; //$NON-NLS-1$

	public String getID()
	{
		return this.id;
	}

	public void setID(final String idValue)
	{
		this.id = idValue;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setTitle(final String titleValue)
	{
		this.title = titleValue;
	}

	public String getSubtitle()
	{
		return this.subTitle;
	}

	public void setSubtitle(final String subtitleValue)
	{
		this.subTitle = subtitleValue;
	}

	public String getText()
	{
		return this.text;
	}

	/**
	 * The sender needs non-empty text; with empty text the notification is reported with BODYERROR
	 * and not sent to any service.
	 */
	public void setText(final String textValue)
	{
		this.text = textValue;
	}

	public String getData()
	{
		return this.data;
	}

	public void setData(final String dataValue)
	{
		this.data = dataValue;
	}

	public Object getTrigger()
	{
		return this.trigger;
	}

	public void setTrigger(final Object triggerValue)
	{
		this.trigger = triggerValue;
	}

	public Object getDeliveryDate()
	{
		return this.deliveryDate;
	}

	public void setDeliveryDate(final Object deliveryDateValue)
	{
		this.deliveryDate = deliveryDateValue;
	}

	public Object getSound()
	{
		return this.sound;
	}

	public void setSound(final Object soundValue)
	{
		this.sound = soundValue;
	}

	public int getBadge()
	{
		return this.badge;
	}

	public void setBadge(final int badgeValue)
	{
		this.badge = badgeValue;
	}

	public String getIcon()
	{
		return this.icon;
	}

	public void setIcon(final String iconValue)
	{
		this.icon = iconValue;
	}

	public Object getColor()
	{
		return this.color;
	}

	public void setColor(final Object colorValue)
	{
		this.color = colorValue;
	}

	public String getImage()
	{
		return this.image;
	}

	public void setImage(final String imageValue)
	{
		this.image = imageValue;
	}

	public String getCategory()
	{
		return this.categoryValue;
	}

	public void setCategory(final String categoryValue)
	{
		this.categoryValue = categoryValue;
	}

	public String getGroup()
	{
		return this.groupValue;
	}

	public void setGroup(final String groupValue)
	{
		this.groupValue = groupValue;
	}

	public String getChannel()
	{
		return this.channelValue;
	}

	public void setChannel(final String channelValue)
	{
		this.channelValue = channelValue;
	}

	public DeliverableNotificationVisibility getVisibility()
	{
		return this.visibility;
	}

	public void setVisibility(final DeliverableNotificationVisibility visibilityValue)
	{
		this.visibility = visibilityValue;
	}

	/**
	 * Returns a new list on each call. The list is filled only when the trigger is a recipient
	 * list trigger whose receivers value is an IG5ReadableArray, and elements of other types are
	 * skipped. Any other trigger or receivers value gives an empty list, which the sender reports
	 * as SUBSCRIBERIDERROR.
	 */
	List<DeliverableNotificationSubscriber> getReceivers()
	{
		final List<DeliverableNotificationSubscriber> subscribers = new ArrayList<>();
		final Object trigger = this.getTrigger();
		if (trigger instanceof DeliverableNotificationRecipientListTrigger)
		{
			final Object receivers = ((DeliverableNotificationRecipientListTrigger)trigger).getReceivers();
			if (receivers instanceof IG5ReadableArray)
			{
				final IG5ReadableArray receiversArray = (IG5ReadableArray)receivers;
				for (final Object element : receiversArray)
				{
					if (element instanceof DeliverableNotificationSubscriber)
					{
						subscribers.add((DeliverableNotificationSubscriber)element);
					}
				}
			}
		}

		return subscribers;
	}

}
