/*
 * Sends three notifications with an empty credentials map and expects one issue per notification,
 * in list order. An empty text gives BODYERROR, a notification without receivers gives
 * SUBSCRIBERIDERROR, and an FCM receiver without an FCM key gives AUTHENTICATIONDATAERROR. No
 * server is started, so all three checks have to happen before any request.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import static com.e1c.g5rt.appliedobjects.push.runtime.Notifications.notification;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendingError;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSubscriberKind;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The checks that run before anything is sent.
 */
class InputChecksTest
{
	@Test
	void reportsEmptyTextMissingReceiversAndMissingCredentials()
	{
		final DeliverableNotificationSubscriber fcmDevice = new DeliverableNotificationSubscriber(
				DeliverableNotificationSubscriberKind.FCM, "fcm-device", "app"); //$NON-NLS-1$ //$NON-NLS-2$
		// The empty text is reported even though a receiver is present, and the issue carries the
		// notification itself.
		final DeliverableNotification empty = notification("", fcmDevice); //$NON-NLS-1$
		final DeliverableNotification noReceivers = notification("hello"); //$NON-NLS-1$
		final DeliverableNotification toFcm = notification("hello", fcmDevice); //$NON-NLS-1$

		// Map.of() gives no credentials for any kind.
		final List<DeliverableNotificationSendingIssueInformation> issues = DeliverableNotificationSender.INSTANCE
				.sendNotifications(List.of(empty, noReceivers, toFcm), Map.of()).getSendingIssue();

		assertEquals(3, issues.size());
		assertEquals(DeliverableNotificationSendingError.BODYERROR, issues.get(0).getError());
		assertEquals("Уведомление не содержит текста.", issues.get(0).getDescription()); //$NON-NLS-1$
		assertEquals(empty, issues.get(0).getNotification());
		assertEquals(DeliverableNotificationSendingError.SUBSCRIBERIDERROR, issues.get(1).getError());
		// There is nobody to name, so the issue's receiver list is empty.
		assertTrue(issues.get(1).getReceivers().isEmpty());
		assertEquals(DeliverableNotificationSendingError.AUTHENTICATIONDATAERROR, issues.get(2).getError());
		// The receivers left without credentials are listed in the issue.
		assertEquals(List.of(fcmDevice), issues.get(2).getReceivers());
	}
}
