/*
 * Stand-in for the vendor's push service, which can't be reached from here: a small working
 * replacement on the JDK's HTTP server and XML APIs, speaking the SOAP that the push sender sends.
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers sendDeliverableNotifications, delivering (printing) to the known devices of registered
 * applications and replying a FailureReason for each problem, and getApnsExpiredDeviceIDs.
 */
public final class PushServiceStandIn
{
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/"; //$NON-NLS-1$
	private static final String NS = "http://ws.push.notifications.company1c.com/"; //$NON-NLS-1$

	private PushServiceStandIn()
	{
	}

	/**
	 * Starts the service on the port (0 picks a free one). It takes the key as the user name of
	 * the Basic authorization.
	 */
	public static HttpServer start(final int port, final String key, final Set<String> applications,
			final Set<String> devices, final List<String> expired) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0); //$NON-NLS-1$
		server.createContext("/", exchange -> { //$NON-NLS-1$
			try (exchange)
			{
				final String authorization = exchange.getRequestHeaders().getFirst("Authorization"); //$NON-NLS-1$
				final String user = authorization == null ? "" : new String( //$NON-NLS-1$
						Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8).split(":")[0]; //$NON-NLS-1$ //$NON-NLS-2$
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				final Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
				final Element call = (Element)request.getElementsByTagNameNS(ENV, "Body").item(0).getFirstChild(); //$NON-NLS-1$
				final Document response = factory.newDocumentBuilder().newDocument();
				final Element body = (Element)response.appendChild(response.createElementNS(ENV, "soapenv:Envelope")) //$NON-NLS-1$
						.appendChild(response.createElementNS(ENV, "soapenv:Body")); //$NON-NLS-1$
				final Element result = (Element)body
						.appendChild(response.createElementNS(NS, "n0:" + call.getLocalName() + "Response")); //$NON-NLS-1$ //$NON-NLS-2$
				int status = 200;
				if ("sendDeliverableNotifications".equals(call.getLocalName())) //$NON-NLS-1$
				{
					final Element notification = (Element)call.getElementsByTagNameNS(NS, "DeliverableNotification").item(0); //$NON-NLS-1$
					final Element failures = response.createElement("return"); //$NON-NLS-1$
					if (!key.equals(user))
					{
						failure(failures, "reason", "IDS_EXCEPTION_SEND_SERVICE_SENDER", user); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else
					{
						deliver(notification, applications, devices, failures);
					}
					if (failures.hasChildNodes())
					{
						result.appendChild(failures);
					}
				}
				else if ("getApnsExpiredDeviceIDs".equals(call.getLocalName()) && key.equals(user)) //$NON-NLS-1$
				{
					for (final String id : expired)
					{
						child(child(result, "return"), "deviceId").setTextContent(id); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				else
				{
					status = 500;
					body.removeChild(result);
					child(child(body, "soapenv:Fault"), "faultstring").setTextContent("refused: " + call.getLocalName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(out));
				exchange.getResponseHeaders().add("Content-Type", "text/xml;charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
				exchange.sendResponseHeaders(status, out.size());
				exchange.getResponseBody().write(out.toByteArray());
			}
			catch (final Exception exc)
			{
				exchange.sendResponseHeaders(400, -1);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Prints the notification for each known device of a registered application; an unknown device
	 * and an unregistered application each add a FailureReason.
	 */
	private static void deliver(final Element notification, final Set<String> applications, final Set<String> devices,
			final Element failures)
	{
		final Set<String> unregistered = new LinkedHashSet<>();
		final NodeList recipients = notification.getElementsByTagNameNS(NS, "Recipient"); //$NON-NLS-1$
		for (int i = 0; i < recipients.getLength(); i++)
		{
			final Element recipient = (Element)recipients.item(i);
			final String application = recipient.getAttributeNS(NS, "applicationId"); //$NON-NLS-1$
			final String device = recipient.getAttributeNS(NS, "deviceId"); //$NON-NLS-1$
			if (!applications.contains(application))
			{
				unregistered.add(application);
			}
			else if (!devices.contains(device))
			{
				failure(failures, "failedDeviceID", device, null); //$NON-NLS-1$
			}
			else
			{
				System.out.println("Push service stand-in delivered to " + application + "/" + device + " (" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ recipient.getAttributeNS(NS, "deliverableNotificationSubscriberType") + "): " //$NON-NLS-1$ //$NON-NLS-2$
						+ notification.getAttributeNS(NS, "title") + " " + notification.getAttributeNS(NS, "text")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		for (final String application : unregistered)
		{
			failure(failures, "reason", "IDS_EXCEPTION_SEND_SERVICE_RECIPIENT", application); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static void failure(final Element failures, final String name, final String value, final String details)
	{
		final Element failure = child(failures, "FailureReason"); //$NON-NLS-1$
		child(failure, name).setTextContent(value);
		if (details != null)
		{
			child(failure, "details").setTextContent(details); //$NON-NLS-1$
		}
	}

	private static Element child(final Element parent, final String name)
	{
		return (Element)parent.appendChild(name.startsWith("soapenv:") //$NON-NLS-1$
				? parent.getOwnerDocument().createElementNS(ENV, name) : parent.getOwnerDocument().createElement(name));
	}

	/**
	 * Arguments: PORT KEY APPLICATIONS DEVICES [EXPIRED], the lists separated by commas. Runs until
	 * the process is stopped.
	 */
	public static void main(final String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), args[1], new HashSet<>(Arrays.asList(args[2].split(","))), //$NON-NLS-1$
				new HashSet<>(Arrays.asList(args[3].split(","))), args.length > 4 ? Arrays.asList(args[4].split(",")) : List.of()); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("Push service stand-in listening on http://localhost:" + args[0] + "/api/push/v1"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
