/*
 * Stand-in for the FCM legacy HTTP endpoint, which is no longer served and can't be reached from
 * here: a small working replacement on the JDK's HTTP server.
 */
package standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers FCM legacy JSON posts to /fcm/send: delivers, that is prints, a message to each
 * registered token, names the newer token of a replaced one and rejects any other as NotRegistered.
 */
public final class FcmStandIn
{
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final AtomicLong IDS = new AtomicLong();

	private FcmStandIn()
	{
	}

	/**
	 * Starts the endpoint on the port (0 picks a free one); replaced maps an old token to its
	 * newer one.
	 */
	public static HttpServer start(final int port, final String key, final Set<String> tokens,
			final Map<String, String> replaced) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0); //$NON-NLS-1$
		server.createContext("/fcm/send", exchange -> { //$NON-NLS-1$
			try (exchange)
			{
				final String authorization = exchange.getRequestHeaders().getFirst("Authorization"); //$NON-NLS-1$
				if (authorization == null || !authorization.startsWith("key=") //$NON-NLS-1$
						|| !authorization.substring(4).trim().equals(key))
				{
					reply(exchange, 401, "Unauthorized"); //$NON-NLS-1$
					return;
				}
				final JsonNode request;
				try
				{
					request = MAPPER.readTree(exchange.getRequestBody());
				}
				catch (final IOException exc)
				{
					reply(exchange, 400, "Invalid JSON"); //$NON-NLS-1$
					return;
				}
				if (request == null || !request.path("registration_ids").isArray()) //$NON-NLS-1$
				{
					reply(exchange, 400, "Missing registration_ids"); //$NON-NLS-1$
					return;
				}
				reply(exchange, 200, MAPPER.writeValueAsString(deliver(request, tokens, replaced)));
			}
		});
		server.start();
		return server;
	}

	private static ObjectNode deliver(final JsonNode request, final Set<String> tokens, final Map<String, String> replaced)
	{
		final ObjectNode response = MAPPER.createObjectNode();
		final ArrayNode results = MAPPER.createArrayNode();
		int success = 0;
		int canonical = 0;
		for (final JsonNode id : request.get("registration_ids")) //$NON-NLS-1$
		{
			final ObjectNode result = results.addObject();
			final String token = id.asText();
			final String target = replaced.getOrDefault(token, token);
			if (!tokens.contains(token) && !replaced.containsKey(token))
			{
				result.put("error", "NotRegistered"); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			result.put("message_id", "0:" + IDS.incrementAndGet()); //$NON-NLS-1$ //$NON-NLS-2$
			success++;
			if (!target.equals(token))
			{
				result.put("registration_id", target); //$NON-NLS-1$
				canonical++;
			}
			System.out.println("FCM stand-in delivered to " + target + ": " + request); //$NON-NLS-1$ //$NON-NLS-2$
		}
		response.put("multicast_id", IDS.incrementAndGet()); //$NON-NLS-1$
		response.put("success", success); //$NON-NLS-1$
		response.put("failure", results.size() - success); //$NON-NLS-1$
		response.put("canonical_ids", canonical); //$NON-NLS-1$
		response.set("results", results); //$NON-NLS-1$
		return response;
	}

	private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException
	{
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * Arguments: PORT KEY TOKENS [OLD=NEW,...], the lists separated by commas. Runs until the
	 * process is stopped.
	 */
	public static void main(final String[] args) throws IOException
	{
		final Map<String, String> replaced = new HashMap<>();
		if (args.length > 3)
		{
			for (final String pair : args[3].split(",")) //$NON-NLS-1$
			{
				replaced.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		start(Integer.parseInt(args[0]), args[1], new HashSet<>(Arrays.asList(args[2].split(","))), replaced); //$NON-NLS-1$
		System.out.println("FCM stand-in listening on http://localhost:" + args[0] + "/fcm/send"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
