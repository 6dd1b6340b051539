/*
 * Stand-in for APNs, which can't be reached from here: a launcher of Pushy's own mock APNs server,
 * over TLS with client-certificate authentication, with the key files in stubs/apns.
 */
package standins;

import com.eatthepath.pushy.apns.ApnsPushNotification;
import com.eatthepath.pushy.apns.server.MockApnsServer;
import com.eatthepath.pushy.apns.server.MockApnsServerBuilder;
import com.eatthepath.pushy.apns.server.ParsingMockApnsServerListenerAdapter;
import com.eatthepath.pushy.apns.server.RejectionReason;
import com.eatthepath.pushy.apns.server.ValidatingPushNotificationHandlerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Starts mock APNs servers that check topic, token and expiry, and print each push they accept.
 */
public final class ApnsStandIn
{
	private static final String KEYS = "stubs/apns/"; //$NON-NLS-1$
	private static final char[] SERVER_PASSWORD = "changeit".toCharArray(); //$NON-NLS-1$

	private ApnsStandIn()
	{
	}

	/**
	 * Starts a server on the port that accepts the topic's tokens and rejects the expired ones as
	 * Unregistered; a client must present the certificate of stubs/apns/client.p12.
	 */
	public static MockApnsServer start(final int port, final String topic, final Set<String> tokens,
			final Set<String> expired) throws Exception
	{
		final KeyStore keyStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		try (InputStream in = new FileInputStream(KEYS + "server.p12")) //$NON-NLS-1$
		{
			keyStore.load(in, SERVER_PASSWORD);
		}
		final Set<String> known = new HashSet<>(tokens);
		known.addAll(expired);
		final Map<String, Instant> expiry = new HashMap<>();
		expired.forEach(token -> expiry.put(token, Instant.now()));
		final MockApnsServer server = new MockApnsServerBuilder()
				.setServerCredentials(new X509Certificate[] { (X509Certificate)keyStore.getCertificate("server") }, //$NON-NLS-1$
						(PrivateKey)keyStore.getKey("server", SERVER_PASSWORD), null) //$NON-NLS-1$
				.setTrustedClientCertificateChain(new File(KEYS + "client.pem")) //$NON-NLS-1$
				.setHandlerFactory(new ValidatingPushNotificationHandlerFactory(Map.of(topic, known), expiry, Map.of(), Map.of()))
				.setListener(new ParsingMockApnsServerListenerAdapter()
				{
					@Override
					public void handlePushNotificationAccepted(final ApnsPushNotification notification)
					{
						System.out.println("APNs stand-in :" + port + " delivered to " + notification.getToken() + ": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								+ notification.getPayload());
					}

					@Override
					public void handlePushNotificationRejected(final ApnsPushNotification notification,
							final RejectionReason reason, final Instant deviceTokenExpirationTimestamp)
					{
						System.out.println("APNs stand-in :" + port + " rejected " + notification.getToken() + ": " + reason); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				})
				.build();
		server.start(port).get();
		return server;
	}

	/**
	 * Each argument starts one server: PORT:TOPIC:TOKENS[:EXPIRED], the token lists separated by
	 * commas. The servers run until the process is stopped.
	 */
	public static void main(final String[] args) throws Exception
	{
		for (final String arg : args)
		{
			final String[] parts = arg.split(":"); //$NON-NLS-1$
			start(Integer.parseInt(parts[0]), parts[1], tokens(parts[2]), parts.length > 3 ? tokens(parts[3]) : Set.of());
			System.out.println("APNs stand-in listening on port " + parts[0] + " for " + parts[1]); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static Set<String> tokens(final String list)
	{
		return new HashSet<>(Arrays.asList(list.split(","))); //$NON-NLS-1$
	}
}
