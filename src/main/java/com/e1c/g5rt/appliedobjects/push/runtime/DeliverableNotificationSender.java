/*
 * Entry point that checks notifications, splits their receivers by service and hands the work to
 * APNSSender, FCMSender or PushNotifications1cSender, all writing into one
 * DeliverableNotificationSendResult. sendNotifications turns each notification into internal
 * notifications. Each APNS receiver gets its own, filed in a production or sandbox list, and each
 * notification gets one shared FCM entry holding all its FCM device IDs. The lists are sent in a
 * fixed order: APNS production, APNS sandbox, then FCM. Lists whose service has no key in the
 * authentication map are reported last as authentication errors.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendManagerType;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendingError;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSubscriberKind;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final public class DeliverableNotificationSender implements IG5TypeHolder
{
	private DeliverableNotificationSender()
	{
	}

	/**
	 * Single shared instance; the constructor is private.
	 */
	final static public DeliverableNotificationSender INSTANCE = new DeliverableNotificationSender();

	@Nonnull
	@Override
	public IG5Type getG5Type()
	{
		return DeliverableNotificationSendManagerType.INSTANCE;
	}

	/**
	 * Passes the whole collection and the authentication string to PushNotifications1cSender and
	 * returns a fresh result.
	 */
	public DeliverableNotificationSendResult sendNotificationsToService(final Iterable<DeliverableNotification> notifications,
			final String authentication)
	{
		final DeliverableNotificationSendResult result = new DeliverableNotificationSendResult();
		PushNotifications1cSender.sendNotifications(notifications, authentication, result);
		return result;
	}

	/**
	 * authentication maps each service kind to its credential. The APNS value serves both
	 * production and sandbox receivers, and the FCM sender receives the whole map.
	 */
	public DeliverableNotificationSendResult sendNotifications(
			final Iterable<DeliverableNotification> notifications,
			final Map<DeliverableNotificationSubscriberKind, Object> authentication)
	{
		final DeliverableNotificationSendResult result = new DeliverableNotificationSendResult();

		List<InternalNotification> APNSNotifications = new ArrayList<>();
		List<InternalNotification> APNSSBNotifications = new ArrayList<>();
		List<InternalNotification> FCMNotifications = new ArrayList<>();

		List<InternalNotification> problems = new ArrayList<>();
		for (final DeliverableNotification notification : notifications)
		{
			/* Общие свойства для FCM уведомления */
			InternalNotification commonFCMNotification = new InternalNotification();

			/* Получатели уведомления */
			List<DeliverableNotificationSubscriber> receivers = notification.getReceivers();

			/*
			 * Проверка: наличие текста уведомления
			 */
			if (notification.getText().isEmpty())
			{
				// A notification with empty text is reported with BODYERROR together with its
				// receivers and is not sent to any service.
				final DeliverableNotificationSendingIssueInformation issue = new DeliverableNotificationSendingIssueInformation();
				issue.setNotification(notification);
				issue.setReceivers(receivers);
				issue.setDescription(IMessagesList.Messages.body_text_error());
				issue.setError(DeliverableNotificationSendingError.BODYERROR);
				result.addIssue(issue);

				continue;
			}

			/*
			 * Проверка: у уведомления должен быть адресат
			 */
			if (receivers.isEmpty())
			{
				// No receivers list is set on this issue, so it carries the default empty one.
				final DeliverableNotificationSendingIssueInformation issue = new DeliverableNotificationSendingIssueInformation();
				issue.setNotification(notification);
				issue.setDescription(IMessagesList.Messages.subscriber_id_error());
				issue.setError(DeliverableNotificationSendingError.SUBSCRIBERIDERROR);
				result.addIssue(issue);
				continue;
			}
			else
			{
				int i = 0;
				for (DeliverableNotificationSubscriber receiver : receivers)
				{
					// Receivers of kinds other than APNS and FCM are skipped without an issue.
					if (receiver.getSubscriberType() == DeliverableNotificationSubscriberKind.APNS)
					{
						/* Преобразуем обычное уведомление во внутреннее */
						InternalNotification internalNotification = initInternalNotification(notification, receiver);
						internalNotification.notificationIndex = i + 1;
						// The payload is built again for each APNS receiver, though it depends
						// only on the notification.
						internalNotification.payload = APNSSender.createPayload(notification);

						// The receiver's sandbox flag picks the list, and so the host APNSSender
						// connects to.
						if (receiver.getUseSandbox())
						{
							APNSSBNotifications.add(internalNotification);
						}
						else
						{
							APNSNotifications.add(internalNotification);
						}
					}
					else if (receiver.getSubscriberType() == DeliverableNotificationSubscriberKind.FCM)
					{
						/* Добавляем данные для создания уведомления Firebase */
						if (commonFCMNotification.notificationIndex == 0)
						{
							// i + 1 is at least 1, so after the first FCM receiver the index is
							// nonzero, and later receivers do not overwrite ID, index or source.
							commonFCMNotification.notificationID = notification.getID();
							commonFCMNotification.notificationIndex = i + 1;
							commonFCMNotification.sourceNotification = notification;
						}
						// Every FCM receiver of this notification adds its device ID and itself to
						// the one shared entry.
						commonFCMNotification.mobileDeviceIDs.add(receiver.getMobileDeviceID());
						commonFCMNotification.sourceReceivers.add(receiver);
					}
				}
			}

			// Only notifications with at least one FCM receiver get an FCM payload and entry.
			if (commonFCMNotification.notificationIndex != 0)
			{
				/* Данные FCM уведомления */
				commonFCMNotification.payload = FCMSender.createPayload(notification, null, commonFCMNotification,
						DeliverableNotificationSubscriberKind.FCM);

				FCMNotifications.add(commonFCMNotification);
			}

		}

		/* Отправка сформированных уведомлений на сервис APNS */
		if (!APNSNotifications.isEmpty())
		{
			if (authentication.containsKey(DeliverableNotificationSubscriberKind.APNS))
			{
				APNSSender.sendNotifications(APNSNotifications,
						authentication.get(DeliverableNotificationSubscriberKind.APNS), result, false);
			}
			else
			{
				// Without an APNS credential, each internal notification here becomes one
				// AUTHENTICATIONDATAERROR issue below, which means one issue per APNS receiver.
				problems.addAll(APNSNotifications);
			}
		}

		if (!APNSSBNotifications.isEmpty())
		{
			if (authentication.containsKey(DeliverableNotificationSubscriberKind.APNS))
			{
				APNSSender.sendNotifications(APNSSBNotifications,
						authentication.get(DeliverableNotificationSubscriberKind.APNS), result, true);
			}
			else
			{
				problems.addAll(APNSSBNotifications);
			}
		}

		/* Отправка сформированных уведомлений на сервис FCM */
		if (!FCMNotifications.isEmpty())
		{
			if (authentication.containsKey(DeliverableNotificationSubscriberKind.FCM))
			{
				FCMSender.sendNotifications(FCMNotifications, authentication,
						DeliverableNotificationSubscriberKind.FCM, result);
			}
			else
			{
				// For FCM, a missing key yields one issue per notification, listing all its FCM
				// receivers.
				problems.addAll(FCMNotifications);
			}
		}

		/* Добавляем проблемы в результат */
		if (!problems.isEmpty())
		{
			// These issues are added after all service results, so they come last in the result's
			// issue list.
			for (InternalNotification notification : problems)
			{
				final DeliverableNotificationSendingIssueInformation issue = new DeliverableNotificationSendingIssueInformation();
				issue.setNotification(notification.sourceNotification);
				issue.setReceivers(notification.sourceReceivers);
				issue.setDescription(IMessagesList.Messages.bad_authentication_error());
				issue.setError(DeliverableNotificationSendingError.AUTHENTICATIONDATAERROR);
				result.addIssue(issue);
			}
		}

		return result;
	}

	/*
	 * Служебный метод для преобразования обычного уведомления во внутреннее
	 */
	static InternalNotification initInternalNotification(DeliverableNotification notification,
			DeliverableNotificationSubscriber receiver)
	{
		/* Формируем общие данные для устройства */
		InternalNotification internalNotification = new InternalNotification();
		// Builds the entry for one receiver: the notification's ID, the receiver's application ID,
		// one device ID and one source receiver. The caller sets the index and the payload.
		internalNotification.notificationID = notification.getID();
		internalNotification.mobileApplicationID = receiver.getMobileApplicationID();
		internalNotification.mobileDeviceIDs.add(receiver.getMobileDeviceID());
		internalNotification.sourceNotification = notification;
		internalNotification.sourceReceivers.add(receiver);

		return internalNotification;
	}
}
