/*
 * Builds the JSON body for Apple push notifications and delivers prepared notifications through
 * one APNS client per call, recording each outcome in a shared result object. The sender facade
 * calls createPayload for each APNS receiver and stores the string in the internal notification.
 * sendNotifications later reads that string, checks its size and sends it to each device token in
 * turn. The client is built from a credential stream that is marked and reset, because the facade
 * passes the same authentication object to the production and sandbox runs. Each send waits for
 * the service reply before the next token is tried.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendingError;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSubscriberKind;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5ReadableStream;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;
import com.e1c.g5rt.utils.common.G5Strings;
import com.e1c.g5rt.utils.common.io.UncheckedIOException;
import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.eatthepath.pushy.apns.DeliveryPriority;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

final public class APNSSender
{
	private static final String APSPROP = "aps"; //$NON-NLS-1$
	private static final String ALERTPROP = "alert"; //$NON-NLS-1$

	private static final String TITLEPROP = "title"; //$NON-NLS-1$
	private static final String BODYPROP = "body"; //$NON-NLS-1$
	private static final String SOUNDPROP = "sound"; //$NON-NLS-1$
	private static final String BADGEPROP = "badge"; //$NON-NLS-1$
	private static final String DATAPROP = "data"; //$NON-NLS-1$
	private static final String CATEGORYPROP = "category"; //$NON-NLS-1$
	private static final String SUBTITLE = "subtitle"; //$NON-NLS-1$

	/**
	 * Rejection reason that makes sendNotifications add the token to the result's excluded list
	 * instead of recording an issue.
	 */
	private static final String BADDEVICETOKEN = "BadDeviceToken"; //$NON-NLS-1$
	/**
	 * Appended to a string sound name that has no dot, so "ping" becomes "ping.caf" while
	 * "ping.wav" stays as it is.
	 */
	private static final String DEFAULTIOSSOUNDEXT = ".caf"; //$NON-NLS-1$
	/**
	 * Compared with twice the payload's character count, so any payload longer than 1024
	 * characters is rejected before sending.
	 */
	private static final int APNS_MAXPAYLOAD_SIZE = 2048;

	/**
	 * Writes {"aps":{"alert":{...},...},"data":...}. Title and body go inside alert; badge, sound,
	 * category and subtitle follow alert inside aps; data sits beside aps at the top level. Null
	 * or empty strings are left out, and the alert object is written even when both title and text
	 * are empty.
	 */
	static String createPayload(final DeliverableNotification notification)
	{
		final JsonFactory jfactory = new JsonFactory();
		try (StringWriter sw = new StringWriter(); JsonGenerator jGenerator = jfactory.createGenerator(sw))
		{
			jGenerator.writeStartObject();
			jGenerator.writeFieldName(APSPROP);
			jGenerator.writeStartObject();
			jGenerator.writeFieldName(ALERTPROP);
			jGenerator.writeStartObject();

			final String title = notification.getTitle();
			if (G5Strings.isNotNullOrEmpty(title))
			{
				jGenerator.writeFieldName(TITLEPROP);
				jGenerator.writeString(title);
			}

			final String text = notification.getText();
			if (G5Strings.isNotNullOrEmpty(text))
			{
				jGenerator.writeFieldName(BODYPROP);
				jGenerator.writeString(text);
			}

			jGenerator.writeEndObject();

			// A badge of 0, the default of a new notification, is omitted rather than sent as 0.
			if (notification.getBadge() != 0)
			{
				jGenerator.writeFieldName(BADGEPROP);
				jGenerator.writeNumber(notification.getBadge());
			}

			// Both branches write a sound field: a String is used as a file name, and any other
			// object, such as the default SoundAlert value, is written through its toString.
			final Object sound = notification.getSound();
			if (sound instanceof String)
			{
				String soundStr = (String)sound;
				if (soundStr.indexOf('.') < 0)
				{
					soundStr = soundStr + DEFAULTIOSSOUNDEXT;
				}
				jGenerator.writeFieldName(SOUNDPROP);
				jGenerator.writeString(soundStr);
			}
			else
			{
				jGenerator.writeFieldName(SOUNDPROP);
				jGenerator.writeString(sound.toString());
			}

			final String category = notification.getCategory();
			if (G5Strings.isNotNullOrEmpty(category))
			{
				jGenerator.writeFieldName(CATEGORYPROP);
				jGenerator.writeString(category);
			}

			final String subtitle = notification.getSubtitle();
			if (G5Strings.isNotNullOrEmpty(subtitle))
			{
				jGenerator.writeFieldName(SUBTITLE);
				jGenerator.writeString(subtitle);
			}

			jGenerator.writeEndObject();

			final String data = notification.getData();
			if (G5Strings.isNotNullOrEmpty(data))
			{
				// The data string is written as one JSON string value, not as nested JSON.
				jGenerator.writeFieldName(DATAPROP);
				jGenerator.writeString(data);
			}

			jGenerator.writeEndObject();
			jGenerator.flush();

			return sw.toString();
		}
		catch (final IOException exc)
		{
			// Rethrown unchecked so the method signature carries no IOException.
			throw new UncheckedIOException(exc);
		}
	}

	/**
	 * authentication must be the G5ReadableStream holding the client credential, and the cast
	 * throws otherwise. useSandbox picks the development or production host. Results are only
	 * appended to result, so one result can collect several runs in order.
	 */
	static void sendNotifications(final List<InternalNotification> notifications, final Object authentication, final DeliverableNotificationSendResult result,
			final boolean useSandbox)
	{
		final G5ReadableStream stream = (G5ReadableStream)authentication;

		/* Подготавливаем клиента APNS */
		final ApnsClientBuilder apnsBuilder = new ApnsClientBuilder();
		// The system properties apns.development.* and apns.production.* replace the library's
		// default host and port when they are set.
		if (useSandbox)
		{
			apnsBuilder.setApnsServer(System.getProperty("apns.development.host", ApnsClientBuilder.DEVELOPMENT_APNS_HOST), //$NON-NLS-1$
					Integer.getInteger("apns.development.port", ApnsClientBuilder.DEFAULT_APNS_PORT)); //$NON-NLS-1$
		}
		else
		{
			apnsBuilder.setApnsServer(System.getProperty("apns.production.host", ApnsClientBuilder.PRODUCTION_APNS_HOST), //$NON-NLS-1$
					Integer.getInteger("apns.production.port", ApnsClientBuilder.DEFAULT_APNS_PORT)); //$NON-NLS-1$
		}

		final ApnsClient apnsClient;
		try
		{
			// Mark and reset let the sandbox client read the same credential again.
			stream.mark(Integer.MAX_VALUE);
			// The mark just set uses Integer.MAX_VALUE as its read limit, so it stays valid
			// however much of the credential is read here. The credential is opened with an empty
			// password.
			apnsBuilder.setClientCredentials(stream, "");
			stream.reset();
			apnsClient = apnsBuilder.build();
		}
		catch (final IOException exc)
		{
			// If the credential cannot be read or the client cannot be built, one
			// SERVICECONNECTIONERROR issue with no notification and no receivers is added, and
			// nothing in the list is sent.
			final DeliverableNotificationSendingIssueInformation issue = new DeliverableNotificationSendingIssueInformation();
			issue.setDescription(exc.getMessage());
			issue.setError(DeliverableNotificationSendingError.SERVICECONNECTIONERROR);
			result.addIssue(issue);
			return;
		}

		for (InternalNotification notification : notifications)
		{
			/* Проверка размера полезной нагрузки */
			if (notification.payload.length() * 2 > APNS_MAXPAYLOAD_SIZE)
			{
				// Example: a 1100-character payload gives 2200 > 2048, so a BODYERROR issue naming
				// the notification and all its receivers is recorded, and none of its tokens is
				// tried.
				final DeliverableNotificationSendingIssueInformation issue = new DeliverableNotificationSendingIssueInformation();
				issue.setNotification(notification.sourceNotification);
				issue.setReceivers(notification.sourceReceivers);
				issue.setDescription(IMessagesList.Messages.body_size_error());
				issue.setError(DeliverableNotificationSendingError.BODYERROR);
				result.addIssue(issue);

				continue;
			}

			/* Отправка уведомлений на конкретное устройство */
			Iterator<String> iterator = notification.mobileDeviceIDs.iterator();
			while (iterator.hasNext())
			{
				final String token = iterator.next();
				try
				{
					// An empty notification ID is passed as null. Expiry is now plus the library's
					// default period, and the priority is immediate.
					final SimpleApnsPushNotification pushNotification = new SimpleApnsPushNotification(token, notification.mobileApplicationID,
							notification.payload,
							Instant.now().plus(SimpleApnsPushNotification.DEFAULT_EXPIRATION_PERIOD), DeliveryPriority.IMMEDIATE,
							notification.notificationID.isEmpty() ? null : notification.notificationID);
					// get() blocks until APNS answers, so tokens are sent one at a time.
					final PushNotificationResponse<SimpleApnsPushNotification> pushNotificationResponse = apnsClient.sendNotification(pushNotification)
							.get();
					if (!pushNotificationResponse.isAccepted())
					{
						final String rejectReason = pushNotificationResponse.getRejectionReason();
						// A BadDeviceToken rejection only records the token as excluded. Any other
						// reason becomes an UNKNOWNERROR issue for a single subscriber rebuilt
						// from this token and application ID, with the notification index and the
						// reason in its text.
						if (Objects.equals(rejectReason, BADDEVICETOKEN))
						{
							/* Исключаем токен из списка получателей */
							final String deviceToken = pushNotificationResponse.getPushNotification().getToken();
							result.addExcludeID(deviceToken);
						}
						else
						{
							/* Неизвестная ошибка */
							final List<DeliverableNotificationSubscriber> receivers = new ArrayList<>();
							final DeliverableNotificationSubscriber subscriber = new DeliverableNotificationSubscriber(
									DeliverableNotificationSubscriberKind.APNS, token, notification.mobileApplicationID);
							receivers.add(subscriber);
							final DeliverableNotificationSendingIssueInformation info = new DeliverableNotificationSendingIssueInformation();
							info.setNotification(notification.sourceNotification);
							info.setReceivers(receivers);
							info.setDescription(IMessagesList.Messages.apns_send_error(notification.notificationIndex, rejectReason));
							info.setError(DeliverableNotificationSendingError.UNKNOWNERROR);
							result.addIssue(info);
						}
					}
				}
				catch (final ExecutionException exc)
				{
					// Raised when the send itself fails. Only this token gets a
					// SERVICECONNECTIONERROR issue, and the loop goes on with the next token.
					final List<DeliverableNotificationSubscriber> receivers = new ArrayList<>();
					final DeliverableNotificationSubscriber subscriber = new DeliverableNotificationSubscriber(DeliverableNotificationSubscriberKind.APNS,
							token, notification.mobileApplicationID);
					receivers.add(subscriber);
					final DeliverableNotificationSendingIssueInformation info = new DeliverableNotificationSendingIssueInformation();
					info.setNotification(notification.sourceNotification);
					info.setReceivers(receivers);
					info.setDescription(exc.getMessage());
					info.setError(DeliverableNotificationSendingError.SERVICECONNECTIONERROR);
					result.addIssue(info);
				}
				catch (final InterruptedException ex)
				{
					// The client is closed before the interrupt is rethrown, and the remaining
					// tokens and notifications are not sent.
					apnsClient.close();
					throw new G5InterruptedException(ex);
				}
			}
		}
		// Closed once every notification in the list has been handled.
		apnsClient.close();
	}
}
