/*
 * Runs an FcmStandIn HTTP server on an OS-chosen port and points the fcm.url property at its
 * /fcm/send path. sendNotifications then posts there, using the FCM key from the credentials map.
 * The server accepts one key and one registered device, and maps the old ID "old" to "new". The
 * tests check how the result reports an unknown device, a wrong key, a replaced ID and an
 * oversized payload.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import static com.e1c.g5rt.appliedobjects.push.runtime.Notifications.notification;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendingError;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSubscriberKind;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standins.FcmStandIn;

/**
 * Sending to FCM through the stand-in of its legacy HTTP endpoint.
 */
class FcmSendTest
{
	private static final String KEY = "server-key"; //$NON-NLS-1$

	private static HttpServer server;

	@BeforeAll
	static void startServer() throws Exception
	{
		// "registered" is the only accepted device, and the map pairs the replaced ID "old" with
		// its newer ID "new".
		server = FcmStandIn.start(0, KEY, Set.of("registered"), Map.of("old", "new")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The server was bound to port 0, so its actual port is read back to build the URL.
		System.setProperty("fcm.url", "http://localhost:" + server.getAddress().getPort() + "/fcm/send"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@AfterAll
	static void stopServer()
	{
		server.stop(0);
	}

	@Test
	void sendsAndExcludesUnknownDevices()
	{
		// "unknown" is expected among the excluded receivers with no issue, while "registered" is
		// delivered.
		final DeliverableNotificationSendResult result = send(KEY, notification("hello", device("registered"), device("unknown"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		assertEquals(List.of(), result.getSendingIssue());
		assertEquals(List.of("unknown"), result.getExcludedReceivers()); //$NON-NLS-1$
	}

	@Test
	void reportsAWrongKey()
	{
		// A key the server doesn't accept gives AUTHENTICATIONDATAERROR, with message number 1 and
		// the server's "Unauthorized" in the description.
		final DeliverableNotificationSendingIssueInformation issue = singleIssue(send("wrong", //$NON-NLS-1$
				notification("hello", device("registered")))); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals(DeliverableNotificationSendingError.AUTHENTICATIONDATAERROR, issue.getError());
		assertEquals("Отправка сообщения 1 через FCM завершилась ошибкой: Unauthorized", issue.getDescription()); //$NON-NLS-1$
	}

	@Test
	void reportsTheNewerIdOfAReplacedToken()
	{
		// A replaced ID is expected as SUBSCRIBERIDERROR naming the newer ID, not as an exclusion.
		final DeliverableNotificationSendingIssueInformation issue = singleIssue(send(KEY,
				notification("hello", device("old")))); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals(DeliverableNotificationSendingError.SUBSCRIBERIDERROR, issue.getError());
		assertEquals("Отправка сообщения 1 через FCM завершилась ошибкой: идентификатор получателя должен быть заменен на new", //$NON-NLS-1$
				issue.getDescription());
	}

	@Test
	void doesNotPostAPayloadOverTheLimit()
	{
		// 2100 characters of text give BODYERROR; "unknown" is not excluded, which shows the
		// server never received this notification.
		final DeliverableNotificationSendResult result = send(KEY, notification("x".repeat(2100), device("unknown"))); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals(DeliverableNotificationSendingError.BODYERROR, singleIssue(result).getError());
		assertEquals(List.of(), result.getExcludedReceivers());
	}

	private static DeliverableNotificationSendResult send(final String key, final DeliverableNotification notification)
	{
		return DeliverableNotificationSender.INSTANCE.sendNotifications(List.of(notification),
				Map.of(DeliverableNotificationSubscriberKind.FCM, key));
	}

	/**
	 * Fails the test unless there is exactly one issue, then returns it.
	 */
	private static DeliverableNotificationSendingIssueInformation singleIssue(final DeliverableNotificationSendResult result)
	{
		assertEquals(1, result.getSendingIssue().size());
		return result.getSendingIssue().get(0);
	}

	private static DeliverableNotificationSubscriber device(final String id)
	{
		return new DeliverableNotificationSubscriber(DeliverableNotificationSubscriberKind.FCM, id, "app"); //$NON-NLS-1$
	}
}
