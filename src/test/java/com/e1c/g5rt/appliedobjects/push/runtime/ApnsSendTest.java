/*
 * Starts two Pushy MockApnsServer instances through ApnsStandIn, one for production and one for
 * development. Each runs on a free local port whose host and port go into the apns.production.* or
 * apns.development.* system properties. Each test sends through sendNotifications with the
 * certificate from stubs/apns/client.p12 and checks the result's issues and excluded receivers.
 * The servers and the properties are shared by all tests. For that reason,
 * reportsAServerThatDoesNotAnswer must put the production port back when it ends.
 */
package com.e1c.g5rt.appliedobjects.push.runtime;

import static com.e1c.g5rt.appliedobjects.push.runtime.Notifications.notification;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSendingError;
import com.e1c.g5rt.appliedobjects.push.common.DeliverableNotificationSubscriberKind;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5ReadableStream;
import com.eatthepath.pushy.apns.server.MockApnsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standins.ApnsStandIn;

/**
 * Sending to APNs through Pushy's mock servers, one for production and one for sandbox devices.
 */
class ApnsSendTest
{
	/**
	 * Used both as every subscriber's application and as the topic the servers accept, so a token
	 * only counts when it is registered for this topic.
	 */
	private static final String TOPIC = "com.example.push"; //$NON-NLS-1$
	private static final String PRODUCTION_DEVICE = "a".repeat(64); //$NON-NLS-1$
	private static final String SANDBOX_DEVICE = "b".repeat(64); //$NON-NLS-1$
	/**
	 * Registered with neither server, so production rejects it with DeviceTokenNotForTopic, as
	 * reportsADeviceThatIsNotRegistered expects.
	 */
	private static final String UNREGISTERED_DEVICE = "c".repeat(64); //$NON-NLS-1$

	private static MockApnsServer production;
	private static MockApnsServer development;

	@BeforeAll
	static void startServers() throws Exception
	{
		// useFreePort sets the properties before start and returns the port the server then binds;
		// the production server only knows the production token and the development server only
		// the sandbox one, so a misrouted token would fail.
		production = ApnsStandIn.start(useFreePort("apns.production"), TOPIC, Set.of(PRODUCTION_DEVICE), Set.of()); //$NON-NLS-1$
		development = ApnsStandIn.start(useFreePort("apns.development"), TOPIC, Set.of(SANDBOX_DEVICE), Set.of()); //$NON-NLS-1$
	}

	@AfterAll
	static void stopServers() throws Exception
	{
		// get() blocks until each shutdown completes, so no server is left running after the
		// class.
		production.shutdown().get();
		development.shutdown().get();
	}

	@Test
	void sendsToProductionAndSandboxDevicesAndExcludesBadTokens() throws IOException
	{
		final DeliverableNotificationSubscriber sandbox = subscriber(SANDBOX_DEVICE);
		sandbox.setUseSandbox(true);

		// "not-a-token" is not a 64-character token; the test expects it among the excluded
		// receivers, not as an issue, while both real tokens go through with no issue.
		final DeliverableNotificationSendResult result = send(
				notification("hello", subscriber(PRODUCTION_DEVICE), sandbox, subscriber("not-a-token"))); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals(List.of(), result.getSendingIssue());
		assertEquals(List.of("not-a-token"), result.getExcludedReceivers()); //$NON-NLS-1$
	}

	@Test
	void reportsADeviceThatIsNotRegistered() throws IOException
	{
		final DeliverableNotificationSendResult result = send(
				notification("hello", subscriber(PRODUCTION_DEVICE), subscriber(UNREGISTERED_DEVICE))); //$NON-NLS-1$

		// Only the unregistered device yields an issue, and the production device in the same
		// notification is still sent; the rejection is reported as UNKNOWNERROR with message
		// number 1 and the server's reason in the description.
		assertEquals(1, result.getSendingIssue().size());
		final DeliverableNotificationSendingIssueInformation issue = result.getSendingIssue().get(0);
		assertEquals(DeliverableNotificationSendingError.UNKNOWNERROR, issue.getError());
		assertEquals(List.of(subscriber(UNREGISTERED_DEVICE)), issue.getReceivers());
		assertEquals("Отправка сообщения 1 через APNS завершилась ошибкой: DeviceTokenNotForTopic", //$NON-NLS-1$
				issue.getDescription());
	}

	@Test
	void closesTheClientAfterSending() throws Exception
	{
		// Snapshot of existing threads; any non-daemon thread that appears after sending counts as
		// left open by the client.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		send(notification("hello", subscriber(PRODUCTION_DEVICE))); //$NON-NLS-1$

		// A closed client's event loop ends after Netty's quiet period.
		for (int i = 0; i < 100 && !threadsStartedSince(before).isEmpty(); i++)
		{
			// Polls up to 100 times at 100 ms, giving the client about 10 seconds to stop its
			// threads before the assertion fails.
			Thread.sleep(100);
		}
		assertEquals(Set.of(), threadsStartedSince(before));
	}

	@Test
	void reportsAServerThatDoesNotAnswer() throws IOException
	{
		// The current production port is saved so finally can restore it; the production server
		// keeps listening there for later tests.
		final String port = System.getProperty("apns.production.port"); //$NON-NLS-1$
		try
		{
			// Moves production to a fresh free port that nothing listens on, so connecting fails
			// and SERVICECONNECTIONERROR is expected.
			useFreePort("apns.production"); //$NON-NLS-1$
			final DeliverableNotificationSendResult result = send(notification("hello", subscriber(PRODUCTION_DEVICE))); //$NON-NLS-1$

			assertEquals(1, result.getSendingIssue().size());
			assertEquals(DeliverableNotificationSendingError.SERVICECONNECTIONERROR, result.getSendingIssue().get(0).getError());
		}
		finally
		{
			System.setProperty("apns.production.port", port); //$NON-NLS-1$
		}
	}

	private static DeliverableNotificationSendResult send(final DeliverableNotification notification) throws IOException
	{
		// Each send opens the certificate file anew, so every test gets its own unread stream.
		return DeliverableNotificationSender.INSTANCE.sendNotifications(List.of(notification),
				Map.of(DeliverableNotificationSubscriberKind.APNS,
						new G5ReadableStream(new FileInputStream("stubs/apns/client.p12")))); //$NON-NLS-1$
	}

	private static DeliverableNotificationSubscriber subscriber(final String device)
	{
		return new DeliverableNotificationSubscriber(DeliverableNotificationSubscriberKind.APNS, device, TOPIC);
	}

	private static Set<Thread> threadsStartedSince(final Set<Thread> before)
	{
		// Daemon threads are ignored; only new non-daemon threads count as left over by the
		// client.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> !thread.isDaemon() && !before.contains(thread))
				.collect(Collectors.toSet());
	}

	/**
	 * Points the host and port settings of the prefix at a port of this machine that nothing
	 * listens on yet.
	 */
	private static int useFreePort(final String prefix) throws IOException
	{
		// Port 0 lets the OS pick a free port; the socket is closed at the end of the try, leaving
		// the port free but unbound.
		try (ServerSocket socket = new ServerSocket(0))
		{
			System.setProperty(prefix + ".host", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty(prefix + ".port", String.valueOf(socket.getLocalPort())); //$NON-NLS-1$
			return socket.getLocalPort();
		}
	}
}
