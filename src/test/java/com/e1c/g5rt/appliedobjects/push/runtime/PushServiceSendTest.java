/*
 * Starts PushServiceStandIn on a free port with the accepted key, a single registered application
 * "app", the known device "known" and two IDs it reports as expired. It then sets push.service.url
 * to its /api/push/v1 endpoint. The tests call sendNotificationsToService and check excluded
 * receivers and issues. The URL is kept in a field so the no-answer test can restore the property
 * for the tests after it.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import static com.e1c.g5rt.appliedobjects.push.runtime.Notifications.notification;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendingError;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSubscriberKind;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standins.PushServiceStandIn;

/**
 * Sending through the stand-in of the vendor's push service.
 */
class PushServiceSendTest
{
	private static final String KEY = "service-key"; //$NON-NLS-1$

	private static HttpServer server;
	private static String url;

	@BeforeAll
	static void startServer() throws Exception
	{
		// No test sends expired-1 or expired-2, yet the first test expects them among the excluded
		// receivers, so they come from the server's answer.
		server = PushServiceStandIn.start(0, KEY, Set.of("app"), Set.of("known"), List.of("expired-1", "expired-2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		url = "http://localhost:" + server.getAddress().getPort() + "/api/push/v1"; //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("push.service.url", url); //$NON-NLS-1$
	}

	@AfterAll
	static void stopServer()
	{
		server.stop(0);
	}

	@Test
	void sendsAndExcludesUnknownAndExpiredDevices()
	{
		// Addressed to an application the service doesn't have registered.
		final DeliverableNotification toOtherApp = notification("hello", device("other-app", "known")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		final DeliverableNotificationSendResult result = DeliverableNotificationSender.INSTANCE.sendNotificationsToService(
				List.of(notification("hello", device("app", "known"), device("app", "unknown")), toOtherApp), KEY); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		// Order matters: "unknown" from the first notification comes first, then the two expired
		// IDs from the server.
		assertEquals(List.of("unknown", "expired-1", "expired-2"), result.getExcludedReceivers()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only toOtherApp yields an issue, as UNKNOWNERROR naming the application; the first
		// notification still goes through.
		assertEquals(1, result.getSendingIssue().size());
		final DeliverableNotificationSendingIssueInformation issue = result.getSendingIssue().get(0);
		assertEquals(DeliverableNotificationSendingError.UNKNOWNERROR, issue.getError());
		assertEquals(toOtherApp, issue.getNotification());
		assertEquals("В уведомлении использовано незарегистрированное в сервисе мобильное приложение : other-app", //$NON-NLS-1$
				issue.getDescription());
	}

	@Test
	void reportsAWrongKey()
	{
		final DeliverableNotificationSendResult result = DeliverableNotificationSender.INSTANCE
				.sendNotificationsToService(List.of(notification("hello", device("app", "known"))), "wrong"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		// The description names the key that was used.
		assertEquals("В обращении к сервису использован неправильный идентификатор отправителя : wrong", //$NON-NLS-1$
				result.getSendingIssue().get(0).getDescription());
	}

	@Test
	void reportsEachCallToAServiceThatDoesNotAnswer() throws IOException
	{
		// Closing the socket frees the port, so the URL points at a port nothing listens on.
		try (ServerSocket socket = new ServerSocket(0))
		{
			System.setProperty("push.service.url", "http://localhost:" + socket.getLocalPort() + "/api/push/v1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		try
		{
			final DeliverableNotificationSendResult result = DeliverableNotificationSender.INSTANCE.sendNotificationsToService(
					List.of(notification("one", device("app", "known")), notification("two", device("app", "known"))), KEY); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

			// Two notifications give three issues, all UNKNOWNERROR: going by the test name, one
			// per call the sender makes to the service.
			assertEquals(3, result.getSendingIssue().size());
			result.getSendingIssue().forEach(issue -> assertEquals(DeliverableNotificationSendingError.UNKNOWNERROR, issue.getError()));
		}
		finally
		{
			// Restores the working URL for the other tests.
			System.setProperty("push.service.url", url); //$NON-NLS-1$
		}
	}

	private static DeliverableNotificationSubscriber device(final String application, final String id)
	{
		// Every device here is APNS kind, since the service call needs no per-kind credentials.
		return new DeliverableNotificationSubscriber(DeliverableNotificationSubscriberKind.APNS, id, application);
	}
}
