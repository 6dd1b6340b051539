/*
 * Small working replacement, written from its callers, for the SOAP client library org.ksoap2,
 * which no reachable package registry serves.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Posts a SOAP envelope over HTTP and reads the reply into it.
 */
public class HttpTransportSE
{
	private final String url;

	public HttpTransportSE(final String url)
	{
		this.url = url;
	}

	/**
	 * @throws IOException when the service can't be reached, answers other than 200 or sends a
	 *             Fault
	 */
	public void call(final String soapAction, final SoapSerializationEnvelope envelope, final List<HeaderProperty> headers)
			throws IOException
	{
		final byte[] request = envelope.createRequestData();
		final HttpURLConnection connection = (HttpURLConnection)new URL(this.url).openConnection();
		try
		{
			connection.setRequestMethod("POST"); //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
			connection.setRequestProperty("SOAPAction", soapAction); //$NON-NLS-1$
			for (final HeaderProperty header : headers)
			{
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(request);
			}
			final int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP request failed, HTTP status: " + status); //$NON-NLS-1$
			}
			try (InputStream in = connection.getInputStream())
			{
				envelope.parseResponse(in);
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
